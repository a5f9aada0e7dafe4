package stubs.chat;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.apache.vysper.mina.XmppIoHandlerAdapter;
import org.apache.vysper.mina.codec.XMPPProtocolCodecFactory;
import org.apache.vysper.xmpp.addressing.Entity;
import org.apache.vysper.xmpp.addressing.EntityImpl;
import org.apache.vysper.xmpp.authorization.AccountManagement;
import org.apache.vysper.xmpp.delivery.StanzaRelayBroker;
import org.apache.vysper.xmpp.delivery.failure.DeliveryException;
import org.apache.vysper.xmpp.delivery.failure.DeliveryFailureStrategy;
import org.apache.vysper.xmpp.delivery.inbound.DeliveringInternalInboundStanzaRelay;
import org.apache.vysper.xmpp.modules.DefaultModule;
import org.apache.vysper.xmpp.modules.extension.xep0054_vcardtemp.VcardTempIQHandler;
import org.apache.vysper.xmpp.modules.extension.xep0160_offline_storage.MemoryOfflineStorageProvider;
import org.apache.vysper.xmpp.modules.roster.RosterItem;
import org.apache.vysper.xmpp.modules.roster.SubscriptionType;
import org.apache.vysper.xmpp.modules.roster.persistence.RosterManager;
import org.apache.vysper.xmpp.protocol.HandlerDictionary;
import org.apache.vysper.xmpp.protocol.NamespaceHandlerDictionary;
import org.apache.vysper.xmpp.protocol.NamespaceURIs;
import org.apache.vysper.xmpp.server.DefaultServerRuntimeContext;
import org.apache.vysper.xmpp.server.Endpoint;
import org.apache.vysper.xmpp.server.ServerRuntimeContext;
import org.apache.vysper.xmpp.server.SessionContext;
import org.apache.vysper.xmpp.server.XMPPServer;
import org.apache.vysper.xmpp.stanza.IQStanza;
import org.apache.vysper.xmpp.stanza.IQStanzaType;
import org.apache.vysper.xmpp.stanza.PresenceStanza;
import org.apache.vysper.xmpp.stanza.Stanza;
import org.apache.vysper.xmpp.stanza.StanzaBuilder;
import org.apache.vysper.storage.inmemory.MemoryStorageProviderRegistry;

import stubs.Tls;
import stubs.api.ApiServer;
import stubs.api.User;

/**
 * Stand-in for the networks' chat servers, {@code jabber.vz.net} (domain {@code vz.net}) and
 * {@code jabber.schuelervz.net} (domain {@code schuelervz.net}), that the app reaches with Smack
 * ({@code net.obveno.android.chat.ChatManager}): an embedded Apache Vysper server per domain on port
 * 5222 of the address its host name has in {@code stubs/hosts}, with STARTTLS (key from {@link Tls})
 * and SASL PLAIN. Each user of the API stand-in has an account {@code <e-mail, "@" as "\40">@<domain>}
 * with the API password (the login {@code ChatManager.createChatCredentials} builds), a roster of the
 * user's friends (their names, subscription both), a vCard whose {@code URL} is the avatar, and
 * offline messages.
 */
public final class ChatServer {
	/** The chat domain of each network (ChatManager.getChatServerDomain) and the address of its host. */
	private static final Map<String, String> DOMAINS = Map.of("vz.net", "127.0.0.1", "schuelervz.net", "127.0.0.3");
	public static final int PORT = 5222;

	/** Vysper's and MINA's log (java.util.logging through slf4j): errors only. */
	private static final Logger LOG = Logger.getLogger("org.apache");

	private final List<XMPPServer> servers = new ArrayList<>();

	/** Starts the servers with accounts, rosters and vCards of the given users (ApiServer.users()). */
	public static ChatServer start(List<User> users) throws Exception {
		return new ChatServer(users);
	}

	private ChatServer(List<User> users) throws Exception {
		LOG.setLevel(Level.SEVERE);
		try {
			for (Map.Entry<String, String> domain : DOMAINS.entrySet()) {
				servers.add(server(domain.getKey(), domain.getValue(), users));
			}
		} catch (Exception e) {
			stop();
			throw e;
		}
	}

	private static XMPPServer server(String domain, String address, List<User> users) throws Exception {
		MemoryStorageProviderRegistry storage = new MemoryStorageProviderRegistry();
		storage.add(new MemoryOfflineStorageProvider());
		AccountManagement accounts = (AccountManagement) storage.retrieve(AccountManagement.class);
		RosterManager rosters = (RosterManager) storage.retrieve(RosterManager.class);
		Map<String, User> byId = new HashMap<>();
		Map<Entity, String> avatars = new HashMap<>();
		for (User user : users) {
			byId.put(user.id(), user);
			accounts.addUser(jid(user, domain), user.password());
			avatars.put(jid(user, domain), user.avatarUrl());
		}
		for (User user : users) {
			for (String id : user.friends()) {
				User friend = byId.get(id);
				rosters.addContact(jid(user, domain), new RosterItem(jid(friend, domain),
						friend.fullName(), SubscriptionType.BOTH, null));
			}
		}
		XMPPServer server = new XMPPServer(domain);
		server.setStorageProviderRegistry(storage);
		server.setTLSCertificateInfo(Tls.keyStore().toFile(), Tls.PASSWORD);
		server.addEndpoint(new LocalEndpoint(new InetSocketAddress(address, PORT)));
		server.start();
		// Vysper 0.7's relay of local stanzas, mended: it relays on a pool of threads, which mixes up the
		// order of a sender's messages (one thread keeps it); it answers a presence probe from the contact's
		// bare JID, which Smack's roster keeps as one more resource that never goes offline (such a
		// presence goes out from each available resource)
		ServerRuntimeContext context = server.getServerRuntimeContext();
		DeliveringInternalInboundStanzaRelay relay = new DeliveringInternalInboundStanzaRelay(context.getServerEnitity(),
				context.getResourceRegistry(), storage) {
			{
				executor = Executors.newSingleThreadExecutor();
			}

			@Override
			public void relay(Entity receiver, Stanza stanza, DeliveryFailureStrategy failure) throws DeliveryException {
				Entity from = stanza.getFrom();
				if (PresenceStanza.isOfType(stanza) && stanza.getAttributeValue("type") == null && from != null
						&& from.isNodeSet() && !from.isResourceSet()) {
					for (String resource : context.getResourceRegistry().getAvailableResources(from)) {
						super.relay(receiver, StanzaBuilder.createForwardStanza(stanza, new EntityImpl(from, resource), null), failure);
					}
				} else {
					super.relay(receiver, stanza, failure);
				}
			}
		};
		relay.setServerRuntimeContext(context);
		((StanzaRelayBroker) context.getStanzaRelay()).setInternalRelay(relay);
		server.addModule(new DefaultModule() {
			@Override
			public String getName() {
				return "vcard-temp";
			}

			@Override
			public String getVersion() {
				return "1.0";
			}

			@Override
			protected void addHandlerDictionaries(List<HandlerDictionary> dictionary) {
				dictionary.add(new NamespaceHandlerDictionary(NamespaceURIs.VCARD_TEMP, new Vcards(avatars)));
			}
		});
		return server;
	}

	/** The account of the user on the domain: the e-mail with "@" as "\40" is the node. */
	private static Entity jid(User user, String domain) {
		return new EntityImpl(user.email().toLowerCase().replace("@", "\\40"), domain, null);
	}

	public void stop() {
		servers.forEach(XMPPServer::stop);
	}

	/**
	 * vcard-temp: a user's vCard holds the avatar URL in {@code URL}, given as XML elements (Vysper's
	 * own handler sends a stored vCard as escaped text, which Smack can't read).
	 */
	private static final class Vcards extends VcardTempIQHandler {
		private final Map<Entity, String> avatars;

		Vcards(Map<Entity, String> avatars) {
			this.avatars = avatars;
		}

		@Override
		protected Stanza handleGet(IQStanza stanza, ServerRuntimeContext server, SessionContext session) {
			Entity owner = stanza.getTo() != null ? stanza.getTo() : session.getInitiatingEntity();
			String avatar = avatars.get(owner.getBareJID());
			StanzaBuilder result = StanzaBuilder.createIQStanza(stanza.getTo(), stanza.getFrom(), IQStanzaType.RESULT, stanza.getID())
					.startInnerElement("vCard", NamespaceURIs.VCARD_TEMP);
			if (avatar != null) {
				result.startInnerElement("URL", NamespaceURIs.VCARD_TEMP).addText(avatar).endInnerElement();
			}
			return result.endInnerElement().build();
		}
	}

	/**
	 * Vysper's client endpoint on one address (its TCPEndpoint binds every interface), with TLS 1.2
	 * only: with TLS 1.3, STARTTLS of later clients stalls until the server drops them.
	 */
	private static final class LocalEndpoint implements Endpoint {
		private final InetSocketAddress address;
		private ServerRuntimeContext server;
		private NioSocketAcceptor acceptor;

		LocalEndpoint(InetSocketAddress address) {
			this.address = address;
		}

		@Override
		public void setServerRuntimeContext(ServerRuntimeContext server) {
			this.server = server;
		}

		@Override
		public void start() throws IOException {
			SSLContext tls = server.getSslContext();
			((DefaultServerRuntimeContext) server).setTlsContextFactory(() -> new SSLContext(new SSLContextSpi() {
				@Override
				protected void engineInit(KeyManager[] keys, TrustManager[] trust, SecureRandom random) {
					throw new UnsupportedOperationException();
				}

				@Override
				protected SSLSocketFactory engineGetSocketFactory() {
					return tls.getSocketFactory();
				}

				@Override
				protected SSLServerSocketFactory engineGetServerSocketFactory() {
					return tls.getServerSocketFactory();
				}

				@Override
				protected SSLEngine engineCreateSSLEngine() {
					return engineCreateSSLEngine(null, -1);
				}

				@Override
				protected SSLEngine engineCreateSSLEngine(String host, int port) {
					SSLEngine engine = tls.createSSLEngine(host, port);
					engine.setEnabledProtocols(new String[] { "TLSv1.2" });
					return engine;
				}

				@Override
				protected SSLSessionContext engineGetServerSessionContext() {
					return tls.getServerSessionContext();
				}

				@Override
				protected SSLSessionContext engineGetClientSessionContext() {
					return tls.getClientSessionContext();
				}
			}, tls.getProvider(), tls.getProtocol()) {
			});
			acceptor = new NioSocketAcceptor();
			acceptor.getFilterChain().addLast("xmppCodec", new ProtocolCodecFilter(new XMPPProtocolCodecFactory()));
			XmppIoHandlerAdapter handler = new XmppIoHandlerAdapter();
			handler.setServerRuntimeContext(server);
			acceptor.setHandler(handler);
			acceptor.setReuseAddress(true);
			acceptor.bind(address);
		}

		@Override
		public void stop() {
			acceptor.unbind();
			acceptor.dispose();
		}
	}

	/** Runs the servers until Ctrl-C with the data file's users (avatars on stubs/start-api's localhost:18080). */
	public static void main(String[] args) throws Exception {
		List<User> users = ApiServer.users("localhost:18080/");
		start(users);
		for (User user : users) {
			System.out.println("Chat user " + jid(user, "vz.net").getFullQualifiedName() + " / " + user.password() + " (and @schuelervz.net)");
		}
	}
}
