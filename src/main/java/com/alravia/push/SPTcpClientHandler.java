/*
 * Turns each decoded line from the push server into an Android broadcast and closes the connection
 * when it goes idle. The line is put under the key pushData and broadcast through the owning
 * SPTcpClient's context; an idle close lets that client's reconnection filter reconnect while
 * logged in.
 */
package com.alravia.push;

import android.content.Intent;
import android.os.Bundle;

import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;

public class SPTcpClientHandler extends BaseProtocolHandler {
    private SPTcpClient tcpClient;
    private Intent receiverIntent = new Intent("com.alravia.push.sdk.soscloud");

    public SPTcpClientHandler(SPTcpClient tcpClient) {
        this.tcpClient = tcpClient;
    }

    @Override
    public void messageReceived(IoSession session, Object message) {
        super.messageReceived(session, message);

        String stringMessage = (String) message;
        Bundle bundle = new Bundle();
        bundle.putString("pushData", stringMessage);

        // putExtras merges into the one reused intent, so pushData is replaced by each new
        // message.
        receiverIntent.putExtras(bundle);
        tcpClient.getContext().sendBroadcast(receiverIntent);
    }

    @Override
    public void sessionIdle(IoSession session, IdleStatus status) {
        logger.info("*** IDLE #"+ session.getIdleCount(IdleStatus.BOTH_IDLE) +" ***");
        // 连接空闲时,关闭此连接。
        if(session != null)
            session.close(true);
    }
}
