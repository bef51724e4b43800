/*
 * Stand-in for the unavailable vendor time-zone library jp.co.casio.tzlibandroid (TzLib), which
 * no reachable registry serves. It keeps only what the app calls: getInstance() and
 * getTzInfo(latitude, longitude, utcCalendar) with the TzInfo fields the callers read.
 *
 * How it works: the zone at a point is the zone of the nearest principal location in the tz
 * database's zone1970.tab (coordinates and first country code copied into ZONES below; zones the
 * JDK does not know are left out). Offsets and the DST period come from the JDK's time-zone data
 * (java.time ZoneRules) at the instant asked.
 */
package jp.co.casio.tzlibandroid;

import java.time.Instant;
import java.time.ZoneId;
import java.time.zone.ZoneOffsetTransition;
import java.time.zone.ZoneRules;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Answers time-zone questions for a point and a UTC instant from a table: the single instance
 * parses each entry into three parallel lists (country, coordinates, zone ID), and getTzInfo picks
 * the entry with the largest central-angle cosine to the point. Coordinates outside ±90/±180, or
 * NaN, and zone IDs the JDK rejects give a TzInfo with isSuccess false and all else zero.
 * Otherwise java.time ZoneRules give the standard offset in minutes and the DST period in force or
 * starting within 366 days, its end found by stepping past transitions that stay in DST; the
 * country code picks radioId.
 */
public class TzLibApi {

    /**
     * Result of one lookup. The Calendars are never null: without a DST period both hold the
     * epoch (0 ms), and dstCorrectMin is 0.
     */
    public static class TzInfo {
        public boolean isSuccess;
        /** Standard (raw) offset from UTC in minutes. */
        public int timezoneCorrectMin;
        /** DST saving in minutes, 0 when the zone has no DST period now or within a year. */
        public int dstCorrectMin;
        /** 0 without DST, otherwise the 1-based index of the zone in ZONES. */
        public int dstId;
        /**
         * Time-signal area: 3 = China (BPC), 2 = Japan, Korea and Taiwan (JJY), 0 = any other
         * place.
         */
        public int radioId;
        /** UTC instant at which the current or next DST period starts. */
        public Calendar dstStart = newUtcCalendar(0);
        /** UTC instant at which that DST period ends. */
        public Calendar dstEnd = newUtcCalendar(0);
    }

    private static final int RADIO_ID_NONE = 0;
    private static final int RADIO_ID_JJY = 2;
    private static final int RADIO_ID_BPC = 3;

    /** A DST period starting later than this after the instant asked counts as none. */
    private static final long DST_LOOKAHEAD_MILLIS = TimeUnit.DAYS.toMillis(366);

    /**
     * Country code, latitude (+-DDMM) and longitude (+-DDDMM) of the principal location, then the
     * zone ID, from zone1970.tab.
     */
    private static final String ZONES =
            "AD+4230+00131Europe/Andorra AE+2518+05518Asia/Dubai AF+3431+06912Asia/Kabul "
            + "AL+4120+01950Europe/Tirane AM+4011+04430Asia/Yerevan AQ-6617+11031Antarctica/Casey "
            + "AQ-6835+07758Antarctica/Davis AQ-6736+06253Antarctica/Mawson "
            + "AQ-6448-06406Antarctica/Palmer AQ-6734-06808Antarctica/Rothera "
            + "AQ-7200+00232Antarctica/Troll AQ-7824+10654Antarctica/Vostok "
            + "AR-3436-05827America/Argentina/Buenos_Aires AR-3124-06411America/Argentina/Cordoba "
            + "AR-2447-06525America/Argentina/Salta AR-2411-06518America/Argentina/Jujuy "
            + "AR-2649-06513America/Argentina/Tucuman AR-2828-06547America/Argentina/Catamarca "
            + "AR-2926-06651America/Argentina/La_Rioja AR-3132-06831America/Argentina/San_Juan "
            + "AR-3253-06849America/Argentina/Mendoza AR-3319-06621America/Argentina/San_Luis "
            + "AR-5138-06913America/Argentina/Rio_Gallegos AR-5448-06818America/Argentina/Ushuaia "
            + "AS-1416-17042Pacific/Pago_Pago AT+4813+01620Europe/Vienna "
            + "AU-3133+15905Australia/Lord_Howe AU-5430+15857Antarctica/Macquarie "
            + "AU-4253+14719Australia/Hobart AU-3749+14458Australia/Melbourne "
            + "AU-3352+15113Australia/Sydney AU-3157+14127Australia/Broken_Hill "
            + "AU-2728+15302Australia/Brisbane AU-2016+14900Australia/Lindeman "
            + "AU-3455+13835Australia/Adelaide AU-1228+13050Australia/Darwin "
            + "AU-3157+11551Australia/Perth AU-3143+12852Australia/Eucla AZ+4023+04951Asia/Baku "
            + "BB+1306-05937America/Barbados BD+2343+09025Asia/Dhaka BE+5050+00420Europe/Brussels "
            + "BG+4241+02319Europe/Sofia BM+3217-06446Atlantic/Bermuda BO-1630-06809America/La_Paz "
            + "BR-0351-03225America/Noronha BR-0127-04829America/Belem BR-0343-03830America/Fortaleza "
            + "BR-0803-03454America/Recife BR-0712-04812America/Araguaina BR-0940-03543America/Maceio "
            + "BR-1259-03831America/Bahia BR-2332-04637America/Sao_Paulo "
            + "BR-2027-05437America/Campo_Grande BR-1535-05605America/Cuiaba "
            + "BR-0226-05452America/Santarem BR-0846-06354America/Porto_Velho "
            + "BR+0249-06040America/Boa_Vista BR-0308-06001America/Manaus BR-0640-06952America/Eirunepe "
            + "BR-0958-06748America/Rio_Branco BT+2728+08939Asia/Thimphu BY+5354+02734Europe/Minsk "
            + "BZ+1730-08812America/Belize CA+4734-05243America/St_Johns CA+4439-06336America/Halifax "
            + "CA+4612-05957America/Glace_Bay CA+4606-06447America/Moncton "
            + "CA+5320-06025America/Goose_Bay CA+4339-07923America/Toronto CA+6344-06828America/Iqaluit "
            + "CA+4953-09709America/Winnipeg CA+7441-09449America/Resolute "
            + "CA+6249-09204America/Rankin_Inlet CA+5024-10439America/Regina "
            + "CA+5017-10750America/Swift_Current CA+5333-11328America/Edmonton "
            + "CA+6906-10503America/Cambridge_Bay CA+6820-13343America/Inuvik "
            + "CA+5546-12014America/Dawson_Creek CA+5848-12242America/Fort_Nelson "
            + "CA+6043-13503America/Whitehorse CA+6404-13925America/Dawson "
            + "CA+4916-12307America/Vancouver CH+4723+00832Europe/Zurich CI+0519-00402Africa/Abidjan "
            + "CK-2114-15946Pacific/Rarotonga CL-3327-07040America/Santiago "
            + "CL-5309-07055America/Punta_Arenas CL-2709-10926Pacific/Easter CN+3114+12128Asia/Shanghai "
            + "CN+4348+08735Asia/Urumqi CO+0436-07405America/Bogota CR+0956-08405America/Costa_Rica "
            + "CU+2308-08222America/Havana CV+1455-02331Atlantic/Cape_Verde CY+3510+03322Asia/Nicosia "
            + "CY+3507+03357Asia/Famagusta CZ+5005+01426Europe/Prague DE+5230+01322Europe/Berlin "
            + "DO+1828-06954America/Santo_Domingo DZ+3647+00303Africa/Algiers "
            + "EC-0210-07950America/Guayaquil EC-0054-08936Pacific/Galapagos "
            + "EE+5925+02445Europe/Tallinn EG+3003+03115Africa/Cairo EH+2709-01312Africa/El_Aaiun "
            + "ES+4024-00341Europe/Madrid ES+3553-00519Africa/Ceuta ES+2806-01524Atlantic/Canary "
            + "FI+6010+02458Europe/Helsinki FJ-1808+17825Pacific/Fiji FK-5142-05751Atlantic/Stanley "
            + "FM+0519+16259Pacific/Kosrae FO+6201-00646Atlantic/Faroe FR+4852+00220Europe/Paris "
            + "GB+5130-00007Europe/London GE+4143+04449Asia/Tbilisi GF+0456-05220America/Cayenne "
            + "GI+3608-00521Europe/Gibraltar GL+6411-05144America/Nuuk "
            + "GL+7646-01840America/Danmarkshavn GL+7029-02158America/Scoresbysund "
            + "GL+7634-06847America/Thule GR+3758+02343Europe/Athens "
            + "GS-5416-03632Atlantic/South_Georgia GT+1438-09031America/Guatemala "
            + "GU+1328+14445Pacific/Guam GW+1151-01535Africa/Bissau GY+0648-05810America/Guyana "
            + "HK+2217+11409Asia/Hong_Kong HN+1406-08713America/Tegucigalpa "
            + "HT+1832-07220America/Port-au-Prince HU+4730+01905Europe/Budapest "
            + "ID-0610+10648Asia/Jakarta ID-0002+10920Asia/Pontianak ID-0507+11924Asia/Makassar "
            + "ID-0232+14042Asia/Jayapura IE+5320-00615Europe/Dublin IL+3146+03513Asia/Jerusalem "
            + "IN+2232+08822Asia/Kolkata IO-0720+07225Indian/Chagos IQ+3321+04425Asia/Baghdad "
            + "IR+3540+05126Asia/Tehran IT+4154+01229Europe/Rome JM+1758-07647America/Jamaica "
            + "JO+3157+03556Asia/Amman JP+3539+13944Asia/Tokyo KE-0117+03649Africa/Nairobi "
            + "KG+4254+07436Asia/Bishkek KI+0125+17300Pacific/Tarawa KI-0247-17143Pacific/Kanton "
            + "KI+0152-15720Pacific/Kiritimati KP+3901+12545Asia/Pyongyang KR+3733+12658Asia/Seoul "
            + "KZ+4315+07657Asia/Almaty KZ+4448+06528Asia/Qyzylorda KZ+5312+06337Asia/Qostanay "
            + "KZ+5017+05710Asia/Aqtobe KZ+4431+05016Asia/Aqtau KZ+4707+05156Asia/Atyrau "
            + "KZ+5113+05121Asia/Oral LB+3353+03530Asia/Beirut LK+0656+07951Asia/Colombo "
            + "LR+0618-01047Africa/Monrovia LT+5441+02519Europe/Vilnius LV+5657+02406Europe/Riga "
            + "LY+3254+01311Africa/Tripoli MA+3339-00735Africa/Casablanca MD+4700+02850Europe/Chisinau "
            + "MH+0905+16720Pacific/Kwajalein MM+1647+09610Asia/Yangon MN+4755+10653Asia/Ulaanbaatar "
            + "MN+4801+09139Asia/Hovd MO+2211+11332Asia/Macau MQ+1436-06105America/Martinique "
            + "MT+3554+01431Europe/Malta MU-2010+05730Indian/Mauritius MV+0410+07330Indian/Maldives "
            + "MX+1924-09909America/Mexico_City MX+2105-08646America/Cancun MX+2058-08937America/Merida "
            + "MX+2540-10019America/Monterrey MX+2550-09730America/Matamoros "
            + "MX+2838-10605America/Chihuahua MX+3144-10629America/Ciudad_Juarez "
            + "MX+2934-10425America/Ojinaga MX+2313-10625America/Mazatlan "
            + "MX+2048-10515America/Bahia_Banderas MX+2904-11058America/Hermosillo "
            + "MX+3232-11701America/Tijuana MY+0133+11020Asia/Kuching MZ-2558+03235Africa/Maputo "
            + "NA-2234+01706Africa/Windhoek NC-2216+16627Pacific/Noumea NF-2903+16758Pacific/Norfolk "
            + "NG+0627+00324Africa/Lagos NI+1209-08617America/Managua NP+2743+08519Asia/Kathmandu "
            + "NR-0031+16655Pacific/Nauru NU-1901-16955Pacific/Niue NZ-3652+17446Pacific/Auckland "
            + "NZ-4357-17633Pacific/Chatham PA+0858-07932America/Panama PE-1203-07703America/Lima "
            + "PF-1732-14934Pacific/Tahiti PF-0900-13930Pacific/Marquesas PF-2308-13457Pacific/Gambier "
            + "PG-0930+14710Pacific/Port_Moresby PG-0613+15534Pacific/Bougainville "
            + "PH+1435+12058Asia/Manila PK+2452+06703Asia/Karachi PL+5215+02100Europe/Warsaw "
            + "PM+4703-05620America/Miquelon PN-2504-13005Pacific/Pitcairn "
            + "PR+1828-06606America/Puerto_Rico PS+3130+03428Asia/Gaza PS+3132+03505Asia/Hebron "
            + "PT+3843-00908Europe/Lisbon PT+3238-01654Atlantic/Madeira PT+3744-02540Atlantic/Azores "
            + "PW+0720+13429Pacific/Palau PY-2516-05740America/Asuncion QA+2517+05132Asia/Qatar "
            + "RO+4426+02606Europe/Bucharest RS+4450+02030Europe/Belgrade "
            + "RU+5443+02030Europe/Kaliningrad RU+5545+03737Europe/Moscow "
            + "RU+4457+03406Europe/Simferopol RU+5836+04939Europe/Kirov RU+4844+04425Europe/Volgograd "
            + "RU+4621+04803Europe/Astrakhan RU+5134+04602Europe/Saratov RU+5420+04824Europe/Ulyanovsk "
            + "RU+5312+05009Europe/Samara RU+5651+06036Asia/Yekaterinburg RU+5500+07324Asia/Omsk "
            + "RU+5502+08255Asia/Novosibirsk RU+5322+08345Asia/Barnaul RU+5630+08458Asia/Tomsk "
            + "RU+5345+08707Asia/Novokuznetsk RU+5601+09250Asia/Krasnoyarsk RU+5216+10420Asia/Irkutsk "
            + "RU+5203+11328Asia/Chita RU+6200+12940Asia/Yakutsk RU+6239+13533Asia/Khandyga "
            + "RU+4310+13156Asia/Vladivostok RU+6433+14313Asia/Ust-Nera RU+5934+15048Asia/Magadan "
            + "RU+4658+14242Asia/Sakhalin RU+6728+15343Asia/Srednekolymsk RU+5301+15839Asia/Kamchatka "
            + "RU+6445+17729Asia/Anadyr SA+2438+04643Asia/Riyadh SB-0932+16012Pacific/Guadalcanal "
            + "SD+1536+03232Africa/Khartoum SG+0117+10351Asia/Singapore SR+0550-05510America/Paramaribo "
            + "SS+0451+03137Africa/Juba ST+0020+00644Africa/Sao_Tome SV+1342-08912America/El_Salvador "
            + "SY+3330+03618Asia/Damascus TC+2128-07108America/Grand_Turk TD+1207+01503Africa/Ndjamena "
            + "TH+1345+10031Asia/Bangkok TJ+3835+06848Asia/Dushanbe TK-0922-17114Pacific/Fakaofo "
            + "TL-0833+12535Asia/Dili TM+3757+05823Asia/Ashgabat TN+3648+01011Africa/Tunis "
            + "TO-2108-17512Pacific/Tongatapu TR+4101+02858Europe/Istanbul TW+2503+12130Asia/Taipei "
            + "UA+5026+03031Europe/Kyiv US+4042-07400America/New_York US+4219-08302America/Detroit "
            + "US+3815-08545America/Kentucky/Louisville US+3649-08450America/Kentucky/Monticello "
            + "US+3946-08609America/Indiana/Indianapolis US+3840-08731America/Indiana/Vincennes "
            + "US+4103-08636America/Indiana/Winamac US+3822-08620America/Indiana/Marengo "
            + "US+3829-08716America/Indiana/Petersburg US+3844-08504America/Indiana/Vevay "
            + "US+4151-08739America/Chicago US+3757-08645America/Indiana/Tell_City "
            + "US+4117-08637America/Indiana/Knox US+4506-08736America/Menominee "
            + "US+4706-10117America/North_Dakota/Center US+4650-10124America/North_Dakota/New_Salem "
            + "US+4715-10146America/North_Dakota/Beulah US+3944-10459America/Denver "
            + "US+4336-11612America/Boise US+3326-11204America/Phoenix US+3403-11814America/Los_Angeles "
            + "US+6113-14954America/Anchorage US+5818-13425America/Juneau US+5710-13518America/Sitka "
            + "US+5507-13134America/Metlakatla US+5932-13943America/Yakutat US+6430-16524America/Nome "
            + "US+5152-17639America/Adak US+2118-15751Pacific/Honolulu UY-3454-05612America/Montevideo "
            + "UZ+3940+06648Asia/Samarkand UZ+4120+06918Asia/Tashkent VE+1030-06656America/Caracas "
            + "VN+1045+10640Asia/Ho_Chi_Minh VU-1740+16825Pacific/Efate WS-1350-17144Pacific/Apia "
            + "ZA-2615+02800Africa/Johannesburg";

    private static final TzLibApi sInstance = new TzLibApi();

    private final List<String> mCountries = new ArrayList<>();
    private final List<String> mZoneIds = new ArrayList<>();
    private final List<double[]> mPoints = new ArrayList<>();

    private TzLibApi() {
        for (String entry : ZONES.split(" ")) {
            mCountries.add(entry.substring(0, 2));
            mPoints.add(new double[] {
                    toDegrees(entry.substring(2, 7)), toDegrees(entry.substring(7, 13))});
            mZoneIds.add(entry.substring(13));
        }
    }

    public static TzLibApi getInstance() {
        return sInstance;
    }

    public TzInfo getTzInfo(double latitude, double longitude, Calendar utcCal) {
        TzInfo info = new TzInfo();
        if (!(latitude >= -90 && latitude <= 90 && longitude >= -180 && longitude <= 180)) {
            return info;
        }
        int index = nearestZone(latitude, longitude);
        ZoneRules rules;
        try {
            rules = ZoneId.of(mZoneIds.get(index)).getRules();
        } catch (RuntimeException e) {
            return info;
        }
        Instant now = Instant.ofEpochMilli(utcCal.getTimeInMillis());
        info.timezoneCorrectMin = rules.getStandardOffset(now).getTotalSeconds() / 60;

        // The DST period in force now, or else the next one if it starts within a year.
        Instant start = null;
        if (rules.isDaylightSavings(now)) {
            ZoneOffsetTransition previous = rules.previousTransition(now);
            start = (previous != null) ? previous.getInstant() : null;
        } else {
            ZoneOffsetTransition next = rules.nextTransition(now);
            if (next != null && next.getInstant().toEpochMilli() - now.toEpochMilli() <= DST_LOOKAHEAD_MILLIS
                    && rules.isDaylightSavings(next.getInstant())) {
                start = next.getInstant();
            }
        }
        Instant end = null;
        if (start != null) {
            // Transitions inside a DST period (such as a change of the saving) are stepped over.
            ZoneOffsetTransition t = rules.nextTransition(start);
            while (t != null && rules.isDaylightSavings(t.getInstant())) {
                t = rules.nextTransition(t.getInstant());
            }
            end = (t != null) ? t.getInstant() : null;
        }
        if (start != null && end != null) {
            info.dstCorrectMin = (int) rules.getDaylightSavings(start).toMinutes();
            info.dstId = index + 1;
            info.dstStart.setTimeInMillis(start.toEpochMilli());
            info.dstEnd.setTimeInMillis(end.toEpochMilli());
        }

        String country = mCountries.get(index);
        if ("CN".equals(country)) {
            info.radioId = RADIO_ID_BPC;
        } else if ("JP".equals(country) || "KR".equals(country) || "TW".equals(country)) {
            info.radioId = RADIO_ID_JJY;
        } else {
            info.radioId = RADIO_ID_NONE;
        }
        info.isSuccess = true;
        return info;
    }

    /** Index of the principal location with the smallest great-circle distance. */
    private int nearestZone(double latitude, double longitude) {
        double lat = Math.toRadians(latitude);
        double lon = Math.toRadians(longitude);
        int best = 0;
        double bestCos = -2;
        for (int i = 0; i < mPoints.size(); i++) {
            double pLat = Math.toRadians(mPoints.get(i)[0]);
            double pLon = Math.toRadians(mPoints.get(i)[1]);
            // Cosine of the central angle: the larger, the nearer.
            double cos = Math.sin(lat) * Math.sin(pLat) + Math.cos(lat) * Math.cos(pLat) * Math.cos(lon - pLon);
            if (cos > bestCos) {
                bestCos = cos;
                best = i;
            }
        }
        return best;
    }

    /** "+DDMM" or "+DDDMM" to signed degrees. */
    private static double toDegrees(String value) {
        int minutesStart = value.length() - 2;
        double degrees = Integer.parseInt(value.substring(1, minutesStart))
                + Integer.parseInt(value.substring(minutesStart)) / 60.0;
        return value.charAt(0) == '-' ? -degrees : degrees;
    }

    private static Calendar newUtcCalendar(long timeMillis) {
        Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        calendar.setTimeInMillis(timeMillis);
        return calendar;
    }
}
