package beltavel.main;

import java.net.InetAddress;
import java.util.Map;

import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jxmpp.jid.impl.JidCreate;

import app.util.AppUtils;
import app.xmpp.RpcIq;
import app.xmpp.RpcIqProvider;
import app.xmpp.XmppConnectionManager;

/**
 * Another user's device: its own session on the XMPP server (the app's account, its own resource),
 * sending the app's RPC commands to the backend stand-in and returning the reply's data.
 */
final class PeerDevice implements AutoCloseable {
    private final XMPPTCPConnection connection;

    PeerDevice(String resource) throws Exception {
        ProviderManager.addIQProvider(RpcIq.ELEMENT, RpcIq.NAMESPACE, new RpcIqProvider());
        connection = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setUsernameAndPassword("YOUR_XMPP_USERNAME", "YOUR_XMPP_PASSWORD")
                .setXmppDomain("xmpp.example")
                .setHostAddress(InetAddress.getByName("127.0.0.1"))
                .setResource(resource)
                .setSendPresence(false)
                .setCustomSSLContext(AppUtils.createSslContext(
                        AppHost.app().getAssets().open("ejabberd_cert.pem")))
                .build());
        connection.connect().login();
    }

    /** Sends a command and returns the reply's data ({type, response | error}). */
    Map<String, Object> call(String command, Map<String, ?> params) throws Exception {
        RpcIq request = new RpcIq(command, params);
        request.setTo(JidCreate.domainBareFrom(XmppConnectionManager.defaultServiceName));
        RpcIq reply = connection.createStanzaCollectorAndSend(request).nextResultOrThrow();
        return reply.getData();
    }

    /** Signs a new user up from this device (password "pw1") and returns the username. */
    String signUp(String prefix) throws Exception {
        String username = prefix + Long.toString(System.nanoTime(), 36);
        Map<String, Object> params = new java.util.HashMap<>();
        params.put("username", username);
        params.put("passw", "pw1");
        params.put("email", username + "@mail.example");
        params.put("versionCode", 1);
        params.put("idAndroid", "peer-" + username);
        call("register3", params);
        return username;
    }

    @Override
    public void close() {
        connection.disconnect();
    }
}
