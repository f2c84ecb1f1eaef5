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

    @Override
    public void close() {
        connection.disconnect();
    }
}
