package app.xmpp;

import android.content.Context;
import android.content.Intent;

import java.util.Map;

import org.jxmpp.jid.impl.JidCreate;

import beltavel.main.service.SmackService;

/**
 * Entry point for the server's RPC commands. The XMPP connection lives in SmackService on its
 * worker thread; every method here returns at once and may be called from the main thread.
 */
public class ApiClient {

    private ApiClient() {
    }

    /**
     * Makes sure the connection is up. Once it is authenticated, XmppConnectionManager sends the
     * local broadcast ".xmpp.connected". Calling it again while connected only flushes the queue.
     */
    public static void connect(Context context) {
        start(context);
    }

    /**
     * Starts SmackService, which connects and logs in if needed and then sends the queued IQs.
     */
    public static void start(Context context) {
        context.startService(new Intent(context, SmackService.class));
    }

    /**
     * Sends the requests that waited while offline, reconnecting first if needed.
     */
    public static void resumeRequests(Context context) {
        start(context);
    }

    /**
     * Queues the RPC call of the server command with the given parameters and has SmackService
     * send it. The reply is handled by XmppConnectionManager.
     */
    public static void sendRequest(Context context, Map<String, ?> params, String command) {
        RpcIq rpcIq = new RpcIq(command, params);
        rpcIq.setTo(JidCreate.domainBareFromOrThrowUnchecked(XmppConnectionManager.defaultServiceName));
        XmppConnectionManager.pendingIqs.add(rpcIq);
        start(context);
    }

    /**
     * Same as sendRequest.
     */
    public static void request(Context context, Map<String, ?> params, String command) {
        sendRequest(context, params, command);
    }

    /**
     * Same as sendRequest.
     */
    public static void send(Context context, Map<String, ?> params, String command) {
        sendRequest(context, params, command);
    }
}
