/*
 * Logs MINA session lifecycle events and received messages through one shared log4j logger, giving
 * subclasses a handler that records events but acts on none of them. Errors are logged with their
 * stack trace. Idle events are ignored here, so a subclass must override sessionIdle to react to
 * them.
 */
package com.alravia.push;

import org.apache.log4j.Logger;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;

public class BaseProtocolHandler extends IoHandlerAdapter {
    protected final static Logger logger = Logger.getLogger(BaseProtocolHandler.class);

    @Override
    public void exceptionCaught(IoSession session, Throwable cause) {
        logger.error("Unexpected exception.", cause);
    }

    @Override
    public void sessionOpened(IoSession session) throws Exception {
        logger.info("sessionOpened:"+session.toString());
    }

    @Override
    public void sessionCreated(IoSession session) {
        logger.info("sessionCreated");
    }

    @Override
    public void sessionIdle(IoSession session, IdleStatus status) {
    }

    @Override
    public void messageReceived(IoSession session, Object message) {
        logger.info(session.toString()+" received: " + message);
    }

    @Override
    public void sessionClosed(IoSession session) throws Exception {
        logger.info("sessionClosed");
    }
}
