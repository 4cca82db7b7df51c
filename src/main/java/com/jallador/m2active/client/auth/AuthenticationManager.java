/*
 * Runs a challenge/response login over a socket connection for a scripting runtime: register
 * exposes setConfig, authenticate and getAcit, plus two callback properties. authenticate opens or
 * reuses a connection, with this object as its listener, and on open sends an 8-byte random
 * challenge. Replies arrive as a 4-byte length followed by a Document2, read in two passes through
 * allocateBuffer and onData. processMessage then dispatches on authState: it verifies the server's
 * HMAC, answers the server's own challenge, then accepts a service name, and it reports the
 * outcome through the shared success and failure callbacks. A device token is also derived or
 * stored when the object is constructed.
 */
package com.jallador.m2active.client.auth;

import a.a.a.a.b_2;
import a.a.a.a.c;
import a.a.a.a.d;
import a.a.a.a.f;
import a.a.a.a.i;

import com.jallador.proto.ByteArray;
import com.jallador.proto.MessageReader;
import com.jallador.m2active.client.crypto.Digest;
import com.jallador.m2active.client.platform.Platform;
import com.jallador.m2active.client.platform.Storage;
import com.jallador.m2active.client.network.ConnectionListener2;
import com.jallador.m2active.client.network.MessageBuffer;
import com.jallador.m2active.client.network.SocketConnectionManager;
import com.jallador.m2active.client.errors.ClientException;
import com.jallador.m2active.client.errors.ProtocolException;
import com.jallador.m2active.client.errors.StreamException;
import com.jallador.m2active.client.messages.Messages2;
import com.jallador.m2active.client.messages.Messages2.BinaryMessage;
import com.jallador.m2active.client.messages.Messages2.BinaryPairMessage;
import com.jallador.m2active.client.messages.Messages2.Document2;
import com.jallador.m2active.client.runtime.BaseOperation;
import com.jallador.m2active.client.util.ColorUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * AuthenticationManager: Manages the authentication process.
 *  
 */
public class AuthenticationManager extends BaseOperation implements ConnectionListener2 {

    /**
     * Set eagerly by register or lazily by getInstance; the script handlers always reach the
     * object through getInstance.
     */
    private static AuthenticationManager instance = null;
        
    /**
     * Static, so both callbacks are shared by every instance; they are set only through localSet
     * and run by notifyAuthResult.
     */
    private static f successCallback = null;
    private static f failureCallback = null;

    // authentication in progress
    private boolean authPending;
    
    private boolean connected;
    private boolean requestSent;

    /**
     * One object serves both directions: it produces the outgoing challenge and computes or checks
     * HMACs with the same key.
     */
    private HmacChallenge challenge = new HmacChallenge();
    /**
     * Read from the runtime's Config table in loadConfig and used as the project when a connection
     * has to be opened.
     */
    private String smuxProject;

    private String serviceName = null;
    private String deviceToken = null;
    
    /**
     * Length taken from the last 4-byte prefix; it sizes the buffer for the next message and is
     * reset to 0 on a negative prefix.
     */
    private int responseLength = 0;

    // incoming data: a length prefix first, then the message of that length
    private static int STATE_REQUEST = 0;
    private static int STATE_RESPONSE = 1;

    private String projectName = null;

    private int state = STATE_REQUEST;
    /**
     * 0 expects the server's answer to our challenge, 1 expects the login reply carrying a service
     * name, and 2 means finished, so later messages get no reply.
     */
    private int authState = 0;

    /**
     * Builds the instance eagerly, so the RuntimeException from loadConfig surfaces here when the
     * Config table is missing.
     */
    public static void register() {

    		registerClass("AuthenticationManager", AuthenticationManager.class);

    		registerMethod("setConfig", new SetConfigHandler());
    		registerMethod("authenticate", new AuthenticateHandler());
    		registerMethod("getAcit", new GetAcitHandler());

    		registerLocalProperty("authenticationSuccessful");
    		registerLocalProperty("authenticationFailed");
        
    		instance = new AuthenticationManager();
    		commitStaticClass(instance);    
    }
    
    /**
     * singleton accessor method
     * @return the one and only AuthenticationManager instance
     */
    public static synchronized AuthenticationManager getInstance() {

        if (instance == null) {
            instance = new AuthenticationManager();
        }

        return instance;
    }
    
    /**
     * private constructor to ensure that only one AuthenticationManager exists
     */
    private AuthenticationManager() {
    	
        super("AuthenticationManager");
        // The derived token is preferred; it is null when either device id is unavailable, and
        // only then is a stored or new random token used.
        deviceToken = computeDeviceToken();

    	if(deviceToken == null) {
    		Storage fs = Platform.getInstance().getPersistenceManager();
        	try {
				// A read failure of either kind falls back to generating and storing a new token,
				// which replaces whatever was stored.
				b_2 cfg = fs.retrieve("config/acit");

				if(cfg != null) {
					deviceToken = (String) cfg.rawget("acit");
				}
				else {
					createDeviceToken(fs);
				}
				
			} catch (ClientException e) {
				createDeviceToken(fs);
			} catch (StreamException e) {
				createDeviceToken(fs);
			}
    	}
    	
    	// Runs last and may throw, so a missing network config aborts construction.
    	loadConfig();
    }
    
    @Override
    protected boolean localSet(String property, boolean val) {
    	return false;
    }

    @Override
    protected boolean localSet(String property, double val) {
    	return false;
    }

    @Override
    protected boolean localSet(String property, String value) {
    	return false;
    }

    /**
     * Only the two callback properties are accepted here, both kept in static fields; every other
     * localSet overload rejects all properties by returning false.
     */
    @Override
    protected boolean localSet(String property, f callback) {

    	if("authenticationSuccessful" == property) {
    		successCallback = callback;
    	}
    	else if("authenticationFailed" == property) {
    		failureCallback = callback;
    	}
    	else {
    		return false;
    	}

    	return true;
    }
    
    @Override
    protected boolean localSet(String property, Object value) {
    	return false;
    }
    
    
    /**
     * Start authenticating with the configured service/project
     * 
     */
    public void authenticate() {

        authPending = true;
        // a new attempt starts at the challenge, whatever the last one ended in
        authState = 0;

        // When already connected, the challenge is sent at once by calling onOpened directly;
        // otherwise it is sent when onOpened is called for the new connection.
        if (connected) {
            onOpened("auth");
        }
        else {
            sendAuthRequest(smuxProject, "auth");
        }
    }


    public void sendAuthRequest(String project, String service) {

        requestSent = true;
        // Registering this object as the listener routes open, data and unavailable events for the
        // connection to the methods below.
        SocketConnectionManager.getInstance().openConnection(service, project, this);
    }
    
    @Override
    public void onClosed(String id) {
    }

    @Override
    public void onOpened(String id) {
    	
    	// Ignored unless an attempt is pending, so a reopen without authenticate sends nothing.
    	if(authPending) {
    		Document2 auth = new Document2();
    		
    		// send a freshly generated challenge
    		BinaryMessage c = new BinaryMessage();
    		c.setValue(ByteArray.copyFrom(challenge.generateChallenge()));
    		
    		// Carries the project given to setConfig; it is null until setConfig runs.
    		auth.setTitle(projectName);
    		auth.setHeader(c);
    		
    		sendPayload(id, auth.toByteArray());
    	}
    }

    @Override
    public void onUnavailable(String id) {
    	
        // A connection that cannot be made fails a pending attempt through the failure callback.
        if (authPending) {
            notifyAuthResult(false);
        }
    }

    @Override
    public void onConnected() {
    	
    }
    
    @Override
	public void onData(String id) {

		// The read has two phases. allocateBuffer hands out a 4-byte buffer here, and its
		// big-endian int sizes the next buffer in STATE_RESPONSE. For example, a prefix of 00 00
		// 00 2A makes the next buffer 42 bytes, which are parsed as one Document2, after which the
		// state returns to STATE_REQUEST.
		if(STATE_REQUEST == this.state) {
			ByteArrayInputStream stream = new ByteArrayInputStream(pendingBuffer.getData());
			DataInputStream dataStream = new DataInputStream(stream);
	
			try {
				responseLength = dataStream.readInt();
			} 
			catch (IOException e1) {
				e1.printStackTrace();
			}
			
			// Cleared so that allocateBuffer creates a new buffer sized for the next phase.
			pendingBuffer = null;

			// A negative length cannot size a buffer, so the attempt fails and the connection is
			// closed, while the state stays STATE_REQUEST.
			if(responseLength < 0) {
				responseLength = 0;

				if(authPending) {
					notifyAuthResult(false);
				}

				SocketConnectionManager.getInstance().closeConnection(id);
				return;
			}

			state = STATE_RESPONSE;
		}
		else if(STATE_RESPONSE == state) {

			MessageReader buffer = MessageReader.newInstance(pendingBuffer.getData());
			Document2 d = null;
			
			try {
				d = Messages2.Document2.parseFrom(buffer);
			} 
			catch (IOException e) {
				e.printStackTrace();
			}
			
			if(d != null) {
				processMessage(id, d);
			}
			else {
				// an unreadable reply fails the attempt, as a negative length does
				if(authPending) {
					notifyAuthResult(false);
				}

				SocketConnectionManager.getInstance().closeConnection(id);
			}

			// Reset in both outcomes, so the next incoming data is again read as a length prefix.
			pendingBuffer = null;
			state = STATE_REQUEST;
		}
	}
    
    private void notifyAuthResult(boolean success) {
        // cleared first, so a callback may start a new attempt
        authPending = false;

        if (success) {
            runFunctionIfExists(successCallback);
        }
        else {
            runFunctionIfExists(failureCallback);
        }
    }

    
	/**
	 * Expects the server's payload pair to hold its HMAC first and the challenge it answered
	 * second. On a match it sets revision 1; if the server also sent its own challenge in the
	 * header, it replies with the pair (our HMAC, that challenge) and waits in state 1, and with
	 * no header it reports success at once. A mismatch or missing payload reports failure and sets
	 * revision 3, yet still returns true, so processMessage sends that reply before closing.
	 */
	private boolean handleChallenge(String id, Document2 message, Document2 response) {

		boolean proceed = true;
        
		if(message.hasPayload() && 
		   challenge.verifyResponse(message.getPayload().getSecond().toByteArray(), 
				   					message.getPayload().getFirst().toByteArray())) {
			
			response.setRevision(1);
			
			if(message.hasHeader()) {
				byte[] mac = challenge.computeHmac(message.getHeader().getValue().toByteArray());
				
				BinaryPairMessage session = new BinaryPairMessage();
				
				session.setFirst(ByteArray.copyFrom(mac));
				session.setSecond(ByteArray.copyFrom(message.getHeader().getValue().toByteArray()));
		
				response.setPayload(session);
				
				authState = 1;
			}
			else {
				notifyAuthResult(true);
				authState = 2;
			}
		}
		else {
			notifyAuthResult(false);
			
			response.setRevision(3);
			proceed = true;
			authState = 2;
		}
		
		return proceed;
	}


	/**
	 * Always returns false, so no reply is sent; a label becomes the service name and completes
	 * the attempt, while a missing label fails it and ends in state 2.
	 */
	private boolean handleLoginReply(String id, Document2 message, Document2 response) {

		boolean proceed = false;
		
        if(message.hasLabel()) {
            setServiceName(message.getLabel());
            notifyAuthResult(true);        	
        }
        else {
            notifyAuthResult(false);
            authState = 2;
        }		
		
		return proceed;
	}
	
    private void processMessage(String id, Document2 message) {
        
    	Document2 response = new Document2();
    	boolean proceed = false;
        
        // A message with a summary gets no reply and bypasses the handlers; in state 2 neither
        // handler runs either.
        if(message.hasSummary()) {
        	proceed = false;
        }
        else {
	        switch(authState) {
	        	
	        case 0:
	        	proceed = handleChallenge(id, message, response);
	        	break;
	        	
	        case 1:
	        	proceed = handleLoginReply(id, message, response);
	        	break;
	        }
        }
        
        // From the server, any revision other than 1 reports failure and suppresses the reply,
        // even after a handler succeeded; a message without a revision falls through to the
        // proceed check.
        if(message.hasRevision() && message.getRevision() != 1) {
        	notifyAuthResult(false);
        }
        else if(proceed) {
        	response.setTitle(projectName);
            sendPayload(id, response.toByteArray());        	
        }

        // Any reported result has cleared authPending, so both success and failure close the
        // connection here, after any reply has been sent.
        if(!authPending) {
        	SocketConnectionManager.getInstance().closeConnection(id);
        }
    }

    private MessageBuffer pendingBuffer = null;
    
    /**
     * The size argument is ignored and the size comes from the state instead; repeated calls
     * before onData clears the buffer return the same buffer.
     */
    @Override
	public MessageBuffer allocateBuffer(int size) {
    
    	if(pendingBuffer == null) {
    		
    		if(STATE_REQUEST == state) {
    			pendingBuffer = new MessageBuffer(4);
    		}
    		else if(STATE_RESPONSE == state) {
    			pendingBuffer = new MessageBuffer(responseLength);
    		}
    	}
    	
    	return pendingBuffer;
	}
    

    /**
     * Packages a byte[] payload, prefixed with its length, to be sent over a connection
     */
    private void sendPayload(String id, byte[] payload) {

    	// Frames the message as a 4-byte big-endian length followed by the bytes, the same framing
    	// that onData reads; for example, a 10-byte payload goes out as 14 bytes starting 00 00 00
    	// 0A.
    	int length = payload.length;
    	ByteArrayOutputStream stream = new ByteArrayOutputStream();
    	DataOutputStream dataStream = new DataOutputStream(stream);
		
    	try {
			dataStream.writeInt(length);
			dataStream.write(payload);
			dataStream.close();
			
	        SocketConnectionManager.getInstance().sendData(id, stream.toByteArray());
		} 
    	catch (IOException e) {
			e.printStackTrace();
		}
    }
    
    private static class AuthenticateHandler implements i {

    	@Override
		public int a(a.a.a.a.h args, int n) {

    		// n is the argument count, and authenticate takes none.
    		if(n != 0) {
    			throw new RuntimeException("Incorrect number of arguments, expecting no arguments");
    		}

    		getInstance().authenticate();

    		return 0;
		}    	
    }


    private static class SetConfigHandler implements i {
		
    	@Override
		public int a(a.a.a.a.h args, int n) {

			// Exactly one argument is accepted, and it is used as the project name.
			if(n != 1) {
				throw new RuntimeException("Incorrect number of arguments, expecting <project>, <service>, <realm>");
			}

			String project = (String) args.a(0);
			
			getInstance().setProjectName(project);
			
			return 0;
		}
    }


    private static class GetAcitHandler implements i {
		
    	@Override
		public int a(a.a.a.a.h args, int n) {
    		args.a(getInstance().getDeviceToken());
    		// Returns 1 where the other handlers return 0.
    		return 1;
		}
    }
    

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }


	/**
	 * Reads "smuxproject" from the "Config" table reached through BaseOperation.vm; a missing root
	 * or Config table throws, while a missing entry only leaves smuxProject null.
	 */
	private void loadConfig() {

		c runtimeState = BaseOperation.vm;
		b_2 bc = runtimeState.c();

		if(bc != null) {

			b_2 cfg = (b_2) runtimeState.a((Object) bc, (Object) "Config");
			
			if(cfg != null) {
				smuxProject = (String) runtimeState.a((Object) cfg, (Object) "smuxproject");
			}
			else {
				throw new RuntimeException("Network not configured!");
			}
		}
		else {
			throw new RuntimeException("Network not configured!");
		}
	}


	public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }
    
    public String getServiceName() {
    	return serviceName;
    }
    
	
	public String getDeviceToken() {
		return deviceToken;
	}
	

	/**
	 * Joins both ids as "did:wired", digests the result with MD5 and hex-encodes it; the capacity
	 * allows two characters per byte, which is 32 for the 16-byte digest. Returns null if either
	 * id is null.
	 */
	private String computeDeviceToken() {

		String did = Platform.getInstance().getPlatform().getUniqueDeviceId();
		String wired = Platform.getInstance().getSecondaryDeviceId();
		String acit = null;

		if(did != null && wired != null) {
			String str = did + ":" + wired;
			Digest md5 = Platform.getInstance().getCrypto().getHDigest("MD5");
			md5.update(str.getBytes());
			byte[] d = new byte[md5.getDigestSize()];
			md5.doFinal(d);
			
		    StringBuffer strBuf = new StringBuffer(d.length << 1);
	
		    for (int i = 0; i < d.length; i++) {
		        strBuf.append(ColorUtil.toHex(d[i]));
		    }
		    
		    acit = strBuf.toString();
		}
		
		return acit;
	}

	
	/**
	 * Uses the same hex encoding, but of a freshly generated id, and stores it under config/acit
	 * for later runs. Exceptions are swallowed: a store failure keeps the token for this run only,
	 * and a failure before assignment leaves deviceToken unchanged.
	 */
	private void createDeviceToken(Storage fs) {

		try {
			String wired = ColorUtil.generateId();
			Digest md5 = Platform.getInstance().getCrypto().getHDigest("MD5");
			md5.update(wired.getBytes());
			byte[] d = new byte[md5.getDigestSize()];
			md5.doFinal(d);

			StringBuffer strBuf = new StringBuffer(d.length << 1);

			for (int i = 0; i < d.length; i++) {
				strBuf.append(ColorUtil.toHex(d[i]));
			}

			deviceToken = strBuf.toString();

			b_2 c = new d(1);
			c.rawset("acit", deviceToken);

			fs.store("config/acit", c);
		} 
		catch (StreamException e) {
		} 
		catch (ProtocolException e) {
		}        
	}

}
