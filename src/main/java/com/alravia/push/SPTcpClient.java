/*
 * Holds one process-wide TCP connection to the push server and drives login, logout and
 * reconnection over it. The connector is built with a reconnection filter, a CRLF text-line codec
 * and a logging filter, and it hands decoded lines to an SPTcpClientHandler that uses this
 * instance for its context. login connects on demand, stores the credentials and sends a JSON
 * command from CommandBuilder. logout sends the logout command, waits for the session to close and
 * disposes the connector, after which connect builds a new one. While isLogined is true, any
 * session close starts a background retry every five seconds until connect succeeds.
 */
package com.alravia.push;

import android.content.Context;
import android.util.Log;

import com.alravia.push.common.CommandBuilder;
import com.alravia.push.exception.PushClientException;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.Charset;

import org.apache.mina.core.filterchain.IoFilter;
import org.apache.mina.core.filterchain.IoFilterAdapter;
import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.textline.LineDelimiter;
import org.apache.mina.filter.codec.textline.TextLineCodecFactory;
import org.apache.mina.filter.logging.LogLevel;
import org.apache.mina.filter.logging.LoggingFilter;
import org.apache.mina.transport.socket.nio.NioSocketConnector;
import org.json.JSONException;

public class SPTcpClient {
    private static SPTcpClient spTcpClient;
    private static final String TAG = SPTcpClient.class.getName();
    /**
     * Read on each connect, so a changed address or port takes effect at the next connection.
     */
    public static String IP="203.0.113.10";
    public static int PORT=1234;// 推送服务器IP和端口

    private Context context;
    private CommandBuilder commandBuilder;
    private NioSocketConnector connector;
    private IoSession session;
    /**
     * isLogined gates automatic reconnection; the shown code clears it in logout and otherwise
     * changes it only through setLogined.
     */
    private boolean useSsl, isLogined;
    /**
     * Kept after login so a reconnect can log in again with the same credentials.
     */
    private String userId, userSecret;

    public Context getContext() {
        return context;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserSecret() {
        return userSecret;
    }

    public void setUserSecret(String userSecret) {
        this.userSecret = userSecret;
    }

    public boolean isLogined() {
        return isLogined;
    }

    public void setLogined(boolean isLogined) {
        this.isLogined = isLogined;
    }

    /**
     * One handler serves every connector this client builds, including the ones rebuilt after
     * logout disposes the old connector.
     */
    private final SPTcpClientHandler handler;

    public SPTcpClientHandler getHandler() {
        return handler;
    }

    /***
     * 构造方法
     *
     * @param context 调用上下文件
     */
    private SPTcpClient(Context context) {
        this.context = context;
        commandBuilder = CommandBuilder.getInstance();
        // Must be created before initConnection, which passes this handler to the new connector.
        handler = new SPTcpClientHandler(this);
        initConnection();
    }

    /***
     * 获取单例方法
     *
     * @param context 调用上下文件
     * @return 单例客户端
     */
    public static synchronized SPTcpClient getInstance(Context context) {
        // Created lazily under the class lock; the context from the first call is kept, and
        // contexts passed in later calls are ignored.
        if (spTcpClient == null) {
            spTcpClient = new SPTcpClient(context);
        }
        return spTcpClient;
    }

    private void initConnection() {
        connector = new NioSocketConnector();
        connector.setConnectTimeoutMillis(15000);//15秒连接超时

        LoggingFilter loggingFilter = new LoggingFilter();
        loggingFilter.setMessageSentLogLevel(LogLevel.NONE);// 发出的命令可能包含用户密钥，不写入日志

        // Lines are UTF-8 and end with CRLF in both directions; 1024 * 1024 * 2 caps a single line
        // at 2,097,152 in each direction.
        TextLineCodecFactory lineCodec = new TextLineCodecFactory(Charset.forName("UTF-8"),
                LineDelimiter.WINDOWS.getValue(), LineDelimiter.WINDOWS.getValue());
        lineCodec.setDecoderMaxLineLength(1024 * 1024 * 2);
        lineCodec.setEncoderMaxLineLength(1024 * 1024 * 2);
        IoFilter codecFilter = new ProtocolCodecFilter(lineCodec);

        //断线重连
        connector.getFilterChain().addFirst("reconnection", new IoFilterAdapter() {
            @Override
            public void sessionClosed(NextFilter nextFilter, IoSession ioSession) throws Exception {
                if (isLogined) autoReconnect();
            }
        });

        connector.getFilterChain().addLast("codec", codecFilter);
        connector.getFilterChain().addLast("logger", loggingFilter);

        connector.setHandler(handler);
    }

    private void autoReconnect() {
        // Runs on a new thread because it sleeps and blocks on connect. Each failure logs and
        // starts another such thread, so attempts repeat at five-second intervals until connect
        // succeeds, since login catches its own exceptions.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.currentThread().sleep(5000);
                    connect();
                    login(userId, userSecret);
                } catch (Exception ex) {
                    Log.e(TAG, "重连推送服务器失败,5秒后再连接一次:", ex);
                    autoReconnect();
                }
            }
        }).start();
    }

    /**
     * 创建并连接到推送服务
     *
     * @throws PushClientException
     */
    public void connect() throws PushClientException {
        // Does nothing while a connected session exists, so login and reconnection can call it
        // freely.
        if (session == null || !session.isConnected()) {
            // logout disposes the connector, and a disposed connector cannot connect again, so a
            // fresh one is built with the same filters and handler.
            if (connector == null || connector.isDisposed()) {
                initConnection();
            }

            try {
                SocketAddress address = new InetSocketAddress(IP, PORT);
                // After 600 seconds with nothing read, the handler's sessionIdle closes the
                // session.
                connector.getSessionConfig().setIdleTime(IdleStatus.READER_IDLE, 10 * 60);//10分钟
                ConnectFuture f = connector.connect(address);
                // Blocks the calling thread until the attempt ends, at most the 15-second connect
                // timeout.
                f.awaitUninterruptibly();

                if (!f.isConnected()) {
                    throw new PushClientException("连接推送服务器失败!");
                }
                session = f.getSession();
                connector.setDefaultRemoteAddress(address);
            } catch (PushClientException ex) {
                Log.e(TAG, ex.getMessage(), ex);
                throw ex;
            } catch (Exception e) {
                Log.e(TAG, "连接推送服务器失败", e);
                throw new PushClientException("连接推送服务器失败:", e);
            }
        }
    }

    /**
     * 从服务端退出登陆状态，并断开连接
     */
    public void logout() {
        // Cleared before closing so the reconnection filter does not reconnect after this
        // deliberate close.
        isLogined = false;
        if (session != null) {
            if (session.isConnected()) {
                //先退出客户端，再关闭连接
                try {
                    String reqCommand = commandBuilder.generateLogout(userId, userSecret);//请求退出
                    session.write(reqCommand);
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }

                // Blocks until the session's close future completes, that is, until the connection
                // has closed.
                session.getCloseFuture().awaitUninterruptibly();
            }
            // Forces an immediate close; this is also reached when the session exists but is no
            // longer connected.
            session.close(true);
        }
        if (connector != null) {
            connector.dispose();
        }
    }

    /***
     * 登录服务器
     *
     * @param userId     终端用户Id
     * @param userSecret 终端用户密钥
     */
    public void login(String userId, String userSecret) {
        // Any failure, including a failed connect or a JSON error, is logged and swallowed, so
        // callers get no error signal.
        try {
            if (session == null || !session.isConnected()) {
                connect();
            }

            // Stored after connecting and before sending, so autoReconnect reuses them even if
            // this login command is lost.
            setUserId(userId);
            setUserSecret(userSecret);

            String reqCommand = commandBuilder.generateLogin(userId, userSecret);//请求登陆
            send(reqCommand);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    public void send(String command) {
        // The write is queued by MINA and passes through the codec, which appends CRLF.
        if (session != null && session.isConnected()) {
            session.write(command);
        } else {
            // 命令可能包含用户密钥，不写入日志
            Log.e(TAG, "发送失败：与推送服务器的连接丢");
        }
    }
}
