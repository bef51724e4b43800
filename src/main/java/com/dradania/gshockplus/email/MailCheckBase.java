/*
 * Opens and closes one connection to a mail account's server and decides whether a fetched message
 * qualifies for notification. connect creates the socket, optionally layers TLS over it and sets
 * the reader and output stream, which sendData and subclasses then use; disconnect closes all
 * three and nulls them so connect can run again. isTooFuture and isEnableTimeLimit judge a message
 * by its date, and the contacts filter resolves its sender to a display string stored back on the
 * message.
 */
package com.dradania.gshockplus.email;

import android.content.Context;

import com.dradania.gshockplus.application.MailAccountInfo;
import com.dradania.gshockplus.gts.TimeCorrectInfo;
import com.dradania.gshockplus.util.GshockplusUtil;
import com.dradania.gshockplus.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

class MailCheckBase {
    /**
     * One hour in milliseconds: 1 * 60 * 60 * 1000 = 3,600,000.
     */
    private static final long TIME_LIMIT = 1 * 60 * 60 * 1000L;
    private final String mTag;
    private final MailAccountInfo mAccount;
    private final boolean mEnableFilteringContacts;
    private final GshockplusUtil.DeviceType mDeviceType;
    private final boolean mUseTimeLimit;
    /**
     * Absolute time in milliseconds; isTooFuture rejects mail dated after it.
     */
    private final long mNextCheckTime;
    private Socket mSocket;
    private OutputStream mOutput;
    /**
     * Set by connect and read by subclasses for server responses; null before connect and after
     * disconnect.
     */
    protected BufferedReader mReader;

    public MailCheckBase(final String aTag, final GshockplusUtil.DeviceType aDeviceType
                        , final MailAccountInfo aAccount, final boolean aEnableFilteringContacts
                        , final long aNextCheckTime, final boolean aUseTimeLimit) {
        mTag = aTag;
        mDeviceType = aDeviceType;
        mAccount = aAccount;
        mEnableFilteringContacts = aEnableFilteringContacts;
        mNextCheckTime = aNextCheckTime;
        mUseTimeLimit = aUseTimeLimit;
    }

    protected MailAccountInfo getMailAccountInfo() {
        return mAccount;
    }

    protected boolean isTooFuture(final NewMailInfo aNewMailInfo) {
        // Strictly greater, so mail dated exactly at the next check time is not rejected.
        return aNewMailInfo.getDate() > mNextCheckTime;
    }

    protected boolean isEnableTimeLimit(final NewMailInfo aNewMailInfo) {
        if(mUseTimeLimit) {
            // With the limit on, mail must be newer than one hour before the corrected clock. If
            // now is 10,000,000, the date must exceed 6,400,000, and a date equal to it fails.
            return aNewMailInfo.getDate() > TimeCorrectInfo.getInstance().currentTimeMillis() - TIME_LIMIT;
        } else {
            return true;
        }
    }
    
    /**
     * Returns false for a null sender, or when filtering is on and the contact lookup gives a
     * negative id. With filtering off, an unknown sender's negative id is still passed on, and a
     * null display result falls back to the raw address.
     */
    protected boolean isPassedContactsFilterAndSetWritingData(final Context aContext, final NewMailInfo aNewMailInfo) {
        final String address = aNewMailInfo.getAddress();
        if(address == null) {
            return false;
        }
        long contactId = GshockplusUtil.getContactIdFromAddress(aContext, address);
        if(contactId < 0 && mEnableFilteringContacts) {
            return false;
        }
        String displayNameData = GshockplusUtil.getDisplayStringFromContactId(aContext, contactId, 18, mDeviceType);
        if(displayNameData == null) {
            displayNameData = address;
        }
        aNewMailInfo.setDisplayString(displayNameData);
        return true;
    }

    /**
     * Returns true only when every step succeeds. An SSLPeerUnverifiedException is an IOException,
     * so a host-name mismatch is logged and turns into false here. On failure mSocket may stay
     * set, which disconnect still closes.
     */
    protected boolean connect() {
        boolean ret = false;
        try {
            mSocket = new Socket();
            final InetSocketAddress endpoint = new InetSocketAddress(mAccount.getServerName(), mAccount.getServerPort());
            // RESPONSE_TIMEOUT (20,000 ms) bounds only the TCP connect here.
            mSocket.connect(endpoint, MailUtils.Const.RESPONSE_TIMEOUT);
            if(mAccount.getUseSSL()) {
                // wrap the already connected plain socket in TLS
                final SSLSocketFactory factory = (SSLSocketFactory)SSLSocketFactory.getDefault();
                // The last argument is autoClose, so closing the TLS socket also closes the plain
                // socket under it.
                final SSLSocket sslSocket = (SSLSocket)factory.createSocket(mSocket, mAccount.getServerName(), mAccount.getServerPort(), true);
                // Assigned before the handshake so a failed handshake still leaves the TLS socket
                // where disconnect will close it.
                mSocket = sslSocket;
                sslSocket.startHandshake();
                // An SSLSocket handshake does not check the host name, so it is verified
                // explicitly against the session with the default HTTPS verifier.
                if(!HttpsURLConnection.getDefaultHostnameVerifier().verify(mAccount.getServerName(), sslSocket.getSession())) {
                    throw new SSLPeerUnverifiedException("host name mismatch: " + mAccount.getServerName());
                }
            }
            mReader = new BufferedReader(new InputStreamReader(mSocket.getInputStream()));
            mOutput = mSocket.getOutputStream();
            ret = true;
        } catch (UnknownHostException e) {
            Log.d(Log.Tag.MAIL, "catch:" + e.toString());
        } catch (IOException e) {
            Log.w(Log.Tag.MAIL, "catch:" + e.toString(), e);
        }
        Log.d(Log.Tag.MAIL, "connect ret="+ret);
        return ret;
    }

    /**
     * Each resource is closed in its own try so one failing close does not keep the others open.
     * Nulling mOutput makes later sendData calls return false.
     */
    protected void disconnect() {
        if(mSocket != null) {
            try {
                mSocket.close();
            } catch (IOException e) {
                Log.w(Log.Tag.MAIL, "catch:" + e.toString(), e);
            }
            mSocket = null;
        }
        if(mReader != null) {
            try {
                mReader.close();
            } catch (IOException e) {
                Log.w(Log.Tag.MAIL, "catch:" + e.toString(), e);
            }
            mReader = null;
        }
        if(mOutput != null) {
            try {
                mOutput.close();
            } catch (IOException e) {
                Log.w(Log.Tag.MAIL, "catch:" + e.toString(), e);
            }
            mOutput = null;
        }
        Log.d(Log.Tag.MAIL, "disconnect socket");
    }

    protected boolean sendData(final String aData) {
        return sendData(aData, aData);
    }

    /**
     * aLogData is what gets logged, so callers can log text that differs from what is sent.
     * Returns false when no stream is open or the write fails.
     */
    protected boolean sendData(final String aData, final String aLogData) {
        boolean ret = false;
        if(mOutput != null) {
            Log.d(Log.Tag.MAIL, mTag+" send --> [" + aLogData + "]");
            try {
                // Every command gets CRLF appended; the bytes use the platform default charset.
                mOutput.write((aData + MailUtils.Const.CRLF).getBytes());
                mOutput.flush();
                ret = true;
            } catch (IOException e) {
                Log.w(Log.Tag.MAIL, "catch:" + e.toString(), e);
            }
        }
        return ret;
    }

}
