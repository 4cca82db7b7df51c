/*
 * Connects the script engine to a socket channel named "script". It registers connectToServer,
 * disconnectFromServer, sendMessage and a few properties on one shared instance, and sends
 * outgoing Response objects as length-prefixed frames. Incoming bytes are read in two steps.
 * First, allocateBuffer hands out a 4-byte buffer, and onData reads the length from it and
 * switches to STATE_READING_MESSAGE. Then the next buffer is exactly that long and is parsed into
 * a Response. Messages sent before the channel opens wait in pendingMessages until onOpened
 * flushes them. Connection events go to the optional ConnectionListener and to script handlers set
 * through localSet.
 */
package com.jallador.m2active.client.network;

import a.a.a.a.b_2;
import a.a.a.a.c;
import a.a.a.a.e;
import a.a.a.a.f;
import a.a.a.a.h;
import a.a.a.a.i;

import com.jallador.m2active.client.ObjectList;
import com.jallador.m2active.client.auth.AuthenticationManager;
import com.jallador.m2active.client.controls.ImageManager;
import com.jallador.m2active.client.platform.Platform;
import com.jallador.m2active.client.runtime.BaseOperation;
import com.jallador.m2active.client.runtime.FontManager;
import com.jallador.m2active.client.runtime.Serializer;
import com.jallador.m2active.client.runtime.SessionModule;
import com.jallador.m2active.client.messages.Messages;
import com.jallador.m2active.client.messages.Messages.Caption;
import com.jallador.m2active.client.messages.Messages.Hint;
import com.jallador.m2active.client.messages.Messages.Match;
import com.jallador.m2active.client.messages.Messages.Options;
import com.jallador.m2active.client.messages.Messages.Response;
import com.jallador.m2active.client.messages.Messages.Session;
import com.jallador.m2active.client.messages.Messages.Token;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class NetworkTransport extends BaseOperation implements ConnectionListener2
{
   /**
    * Created by register() and cleared by release(), so getInstance returns null before
    * registration and after release.
    */
   private static NetworkTransport   instance = null;
   
   /**
    *   This is used to differentiate transmission phases when reading a message
    */
   private static int STATE_IDLE                 = 0;
   /**
    * Entered after a valid length header; while in this state the next buffer allocated is
    * messageLength bytes long.
    */
   private static int STATE_READING_MESSAGE      = 1;
   
   /**
    *   Counter used in request identification
    */
   private static int messageCounter = 0;
   
   /**
    *   Callback interface for connection events
    */
   private ConnectionListener listener = null;
      
   /**
    *  This is the current state of the transport. 
    *  Based on the state the received data is interpreted differently.
    */
   private int      state = STATE_IDLE;
   
   /**
    *  This is the buffer used to store data received from the service
    */
   private MessageBuffer buffer = null;
   
   /**
    *  This is the lock used to synchronize state transitions.
    */
   private Object lock = new Object();
   
   
   /**
    * Read and written under lock in onOpened, onClosed, onUnavailable and enqueueMessage; it
    * decides whether enqueueMessage writes a message or parks it.
    */
   private boolean connected = false;
   /**
    * Created lazily by enqueueMessage while disconnected and set back to null once onOpened has
    * flushed it, so null means nothing is waiting.
    */
   private ObjectList pendingMessages;
   
   /**
    * Taken from the "smuxproject" key of the Config value in loadConfig and passed to every
    * openConnection call for the script channel.
    */
   private String projectName;
   
   /**
    *  This is the hooked function to receive connection established.
    */
   f     connectionEstablishedHandler;
   
   /**
    *  This is the hooked function to receive connection failures
    */
   f     connectionFailedHandler;
   
   /**
    *  This is the hooked function to receive unbound messages.
    */
   f     messageHandler;
      
   /**
    * Payload size from the last 4-byte header; allocateBuffer uses it to size the payload buffer,
    * and negative values are reset to 0 before the channel is closed.
    */
   private int messageLength;
   
   
   /**
    * Private so only register() builds the shared instance; loadConfig throws when globals or
    * Config is null, so registration fails on an unconfigured engine.
    */
   private NetworkTransport()
   {
      super("NetworkTransport");
      
      loadConfig();
   }
   
   /**
    * Registers the script-visible class, its three methods and four local property names, then
    * builds the single instance and hands it to commitStaticClass; calling it again replaces the
    * instance.
    */
   public static void register()
   {
      registerClass("NetworkTransport", NetworkTransport.class);
      
      // ... operations
      registerMethod("connectToServer",         new ConnectFunction());
      registerMethod("disconnectFromServer",    new DisconnectFunction());
      registerMethod("sendMessage",             new SendFunction());
      
      // ... properties
      registerLocalProperty("connected");
      registerLocalProperty("connectionEstablished");
      registerLocalProperty("connectionFailed");
      registerLocalProperty("handleMessage");
      
      instance = new NetworkTransport();
      commitStaticClass(instance);
   }
   
   public static synchronized NetworkTransport getInstance()
   {
      return instance;
   }
   
   
   /**
    * Closes the socket through SocketConnectionManager and drops the instance, after which
    * getInstance returns null.
    */
   public static synchronized void release()
   {
      SocketConnectionManager.getInstance().disconnect();
      
      instance = null;
   }
   
   private void loadConfig()
   {
      c engine = BaseOperation.vm;
      b_2 globals = engine.c();
      if(globals != null)
      {
         b_2 configT = (b_2)engine.a( (Object)globals, (Object)"Config" );
         if(configT != null)
         {
            projectName = (String)engine.a( (Object)configT, (Object)"smuxproject" );
            return;
         }
      }
      
      throw new RuntimeException("Network not configured!");
   }
   
   /**
    *   Handle network channel closed.
    */
   @Override
   public void onClosed(String channel)
   {
      // Only the script channel is handled. Resetting state and buffer under the lock makes the
      // next data after a reconnect be read as a fresh 4-byte header, not as the rest of an old
      // message.
      if ("script".equals( channel ))
      {
         synchronized (lock)
         {
            connected = false;
            
            state = STATE_IDLE;
            buffer = null;
         }
         
         
         if(listener != null)
         {
            listener.onDisconnected();
         }
      }
   }

   @Override
   public void onOpened(String channel)
   {
      // connected is set before the flush so that enqueueMessage writes each parked Response; were
      // it still false, each message would be appended back to pendingMessages and the loop would
      // never shrink the list.
      if ("script".equals( channel ))
      {
         synchronized (lock)
         {
            connected = true;
         }
         
         // Messages leave in the order they were parked: element 0 is sent first, then removed.
         while(pendingMessages != null && pendingMessages.size() > 0)
         {
            enqueueMessage((Response)pendingMessages.elementAt(0));
            pendingMessages.removeAt(0);
         }
         
         pendingMessages = null;

         // The script's connectionEstablished handler is scheduled first, then the Java listener
         // is told.
         runFunctionOnMainThread(connectionEstablishedHandler);
                  
         if(listener != null)
         {
            listener.onConnected();
         }
      }
   }
   

   @Override
   public void onUnavailable(String channel)
   {
      // Unlike onOpened and onClosed, this reacts to any channel name, and it leaves state, buffer
      // and pendingMessages untouched, so parked messages wait for a later onOpened.
      synchronized (lock)
      {
         connected = false;                  
      }
      
      runFunctionOnMainThread(connectionFailedHandler);
      
      if(listener != null)
      {
         listener.onConnectionFailed();
      }
   }
   

   @Override
   public void onConnected()
   {
      // Once the underlying connection is up, opens the script channel for projectName with this
      // object as its listener.
      SocketConnectionManager.getInstance().openConnection("script", projectName, this);
   }
   
   @Override
   public void onData(String channel)
   {
      // Header step: the 4-byte buffer is read as a big-endian int by DataInputStream, so bytes 00
      // 00 01 00 give a messageLength of 256.
      if(STATE_IDLE == state)
      {
         ByteArrayInputStream bytes = new ByteArrayInputStream( buffer.getData() );
         DataInputStream in = new DataInputStream(bytes);
         
         try
         {
            messageLength = in.readInt();
         }
         catch (IOException e)
         {
            e.printStackTrace();
         }
         
         // Clearing the buffer makes the next allocateBuffer call create a new one sized for the
         // new state.
         buffer = null;
         
         // A negative length cannot size an array, so the channel is closed and the state stays
         // idle.
         if(messageLength < 0)
         {
            messageLength = 0;
            SocketConnectionManager.getInstance().closeConnection("script");
            return;
         }
         
         state = STATE_READING_MESSAGE;
      }
      else if(STATE_READING_MESSAGE == state)
      {
         // Payload step: the whole messageLength-byte buffer is parsed at once, and the state
         // returns to idle before dispatch so the next bytes are taken as a header.
         Response r = Serializer.parseBytes(buffer.getData());
         
         buffer = null;
         
         state = STATE_IDLE;
         
         // Options are decoded with Serializer.decodeTable against vm.c(). The result goes to the
         // listener when one is set and otherwise to the script's handleMessage handler, never to
         // both.
         if(r.hasOptions())
         {
            b_2 requestTable = Serializer.decodeTable(vm.c(), r.options());
            if(listener != null)
            {
               listener.onMessage(r.requestId(), requestTable);
            }
            else
            {
               runFunctionOnMainThread( messageHandler, requestTable );
            }
         }
         
         // One Response may carry several parts; each one present is handled in turn: options,
         // then session, config and token.
         if(r.hasSession())
         {
            Session s = r.session();
            ImageManager.getInstance().setImageData(s.ref(), s);
         }
         
         if(r.hasConfig())
         {
            // Config data is handed to FontManager keyed by the response's requestKey.
            FontManager.getInstance().onFontReceived(r.requestKey(), r.config());
         }
         
         // The token's code bytes are passed with vm.c() to e.a, and the resulting chunk is
         // started on the main thread under t.name(); active stays false when the token has no
         // active field.
         if(r.hasToken())
         {
            Token t = r.token();
            boolean active = false;
            
            if(t.hasActive())
            {
               active = t.active();
            }
            
            ByteArrayInputStream source = new ByteArrayInputStream( t.code().toByteArray() );
            
            try
            {
               f chunk = e.a(source, vm.c());
               this.initModuleOnMainThread(t.name(), chunk, active);
            }
            catch (IOException e)
            {
               e.printStackTrace();
            }
         }
      }
   }
   
   /**
    *  Returns a memory buffer in which next message should be loaded
    */
   @Override
   public MessageBuffer allocateBuffer(int bytes)
   {
      // While a buffer exists it is returned as is, so a partly filled header or payload keeps
      // collecting into the same array; a new one is made only after onData has cleared it.
      if(buffer == null)
      {
         if(STATE_IDLE == state)
         {
            // Idle means a length header is expected, which is always 4 bytes.
            buffer = new MessageBuffer(4);
         }
         else if(STATE_READING_MESSAGE == state)
         {
            buffer = new MessageBuffer(messageLength);
         }
      }   
      return buffer;
   }
   

   
   /**
    *   Writes the data, prefixed with its length, to the script channel.
    */
   private void writeFrame(byte[] data)
   {
      int length = data.length;
      
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream ds = new DataOutputStream(bytes);
      
      try
      {
         // Frame layout is a 4-byte big-endian length followed by the payload, the same layout
         // onData reads; a 10-byte payload goes out as 14 bytes starting 00 00 00 0A.
         ds.writeInt( length );
         ds.write(data);
         ds.close();
         
         SocketConnectionManager.getInstance().sendData("script", bytes.toByteArray());
         
         bytes.close();
      }
      catch (IOException e)
      {
      }
   }
   
   /**
    *   Sends a request to the server and returns the request ID.
    */
   public int sendRequest(String msgName, b_2 table)
   {
      // The id returned is the counter value before the increment, and the same value is given to
      // encodeTable: with messageCounter at 5 the frame carries 5, 5 is returned and the counter
      // becomes 6.
      int id = messageCounter;
      
      // This writes directly rather than through enqueueMessage, so nothing is parked while
      // disconnected and no service name, token or build number is stamped.
      writeFrame(Serializer.encodeTable(msgName, table, messageCounter++).toByteArray());
      
      return id;
   }
   
   
   public void sendServiceMessage(String aServiceName, String action, b_2 params)
   {
      // Nothing is built or sent unless a device token exists.
      if(AuthenticationManager.getInstance().getDeviceToken() != null)
      {
         Response response = new Response();
         Options options = new Options();
         
         addParam(options, "source", Platform.getInstance().getPlatform().getPlatformName());
         addParam(options, "ipaddr", formatAddress(SocketConnectionManager.getInstance().getClientAddress()));
         addParam(options, "service", aServiceName);
         addParam(options, "action", action);
         
         // A session is started when none is active, so the session id added next belongs to an
         // active session.
         if (!SessionModule.getInstance().isSessionActive())
         {
            SessionModule.getInstance().beginSession();
         }
         
         addParam(options, "session", SessionModule.getInstance().getSessionId());
         
         // add params settings
         if(params != null)
         {
            addParam(options, "params", params);
         }
         
         addParam(options, "deviceid", Platform.getInstance().getPlatform().getUniqueDeviceId().toString());

         response.setRequestKey("mis");
         // messageCounter is shared by every send method, so service messages, tagged messages and
         // script requests all draw ids from one sequence.
         response.setRequestId(messageCounter++);
         response.setOptions(options);
         
         enqueueMessage(response);
      }
   }
   
   /**
    * Only the first four bytes are used, each masked with 0xFF to undo Java's signed bytes, so a
    * byte of -1 prints as 255; null or shorter input yields the all-zero form.
    */
   private String formatAddress(byte[] ip)
   {
      if(ip == null || ip.length < 4)
      {
         return "0.0.0.0";
      }
      else
      {
         return (ip[0]&0xFF) + "." + (ip[1]&0xFF) + "." + (ip[2]&0xFF) + "." + (ip[3]&0xFF);
      }
   }
   
   /**
    * Each pair becomes a Match with both sides encoded by Serializer.encodeValue; a null name or
    * value is skipped, so absent parameters are simply left out.
    */
   public void addParam(Options options, Object name, Object value)
   {
      if(name != null && value != null)
      {
         Match m = new Match();
         m.setLeft(Serializer.encodeValue(name));
         m.setRight(Serializer.encodeValue(value));
         
         options.addEntry(m);
      }
   }
   
   /**
    *  Sends the message, or keeps it until the channel is open.
    */
   public void enqueueMessage(Response aResponse)
   {
      // Checking connected and then writing or parking under one lock keeps each message on one
      // side of a concurrent open or close.
      synchronized (lock)
      {          
         if(connected)
         {
            // Service name and device token are added only when known. Build number, a page size
            // of 0 and the screen DPI are stamped just before writing, so parked messages get the
            // values current at flush time.
            if(AuthenticationManager.getInstance().getServiceName() != null)
            {
               aResponse.setServiceName(AuthenticationManager.getInstance().getServiceName());
            }
            
            if(AuthenticationManager.getInstance().getDeviceToken() != null)
            {
               aResponse.setDeviceToken(AuthenticationManager.getInstance().getDeviceToken());
            }
            
            aResponse.setBuildNumber(SocketConnectionManager.buildNumber);
            aResponse.setPageSize(0);
            aResponse.setScreenDpi(Platform.getInstance().getScreen().getDPI());
            
            writeFrame(aResponse.toByteArray());
         }
         else
         {
            if(pendingMessages == null)
            {
               pendingMessages = new ObjectList();
            }
            pendingMessages.appendElement(aResponse);
         }
      }
   }
   
   public void sendStringMessage(String tag, String string)
   {
      // Sends the text as a Label under the given request key, with a fresh id.
      Messages.Label label = new Messages.Label();
      label.setText(string);
      
      Response response = new Response();
      response.setRequestKey(tag);
      response.setLabel(label);
      response.setRequestId(messageCounter++);
      
      enqueueMessage(response);
   }

   public void sendTaggedMessage(String tag, String text)
   {
      // Same pattern as sendStringMessage, but the text travels as a Caption.
      Caption caption = new Caption();
      caption.setText(text);
      
      Response response = new Response();
      response.setCaption(caption);
      response.setRequestKey(tag);
      response.setRequestId(messageCounter++);
      
      enqueueMessage(response);
   }
   

   public void sendNumericMessage(String tag, String text, double value, String[] tags)
   {
      // The value becomes the hint's weight and kind is fixed at 1.
      Hint hint = new Hint();
      hint.setText(text);
      hint.setWeight(value);
      hint.setKind(1);
      
      // tags may be null; otherwise each entry is added as a hint tag, in array order.
      if(tags != null)
      {
         for(int i = 0; i < tags.length; i++)
         {
            hint.addTag(tags[i]);
         }
      }
      
      Response response = new Response();
      response.setRequestKey(tag);
      response.setHint(hint);
      response.setRequestId(messageCounter++);
      
      enqueueMessage(response);
   }
   
   
   public void connect()
   {
      // When already connected, this replays onOpened, which fires connectionEstablished and
      // listener.onConnected again without opening a new channel.
      if(connected)
      {
         onOpened("script");
      }
      else
      {
         SocketConnectionManager.getInstance().openConnection("script", projectName, this);
      }      
   }
   
   public void disconnect()
   {
      // When not connected, onClosed is called directly, so state is reset and the listener still
      // gets onDisconnected.
      if(connected)
      {
         SocketConnectionManager.getInstance().closeConnection("script");
      }
      else
      {
         onClosed("script");
      }
   }
   
	//=========================================================================
	//
	// Local properties
	//
	//=========================================================================
	
   @Override
   protected Object localGet(String name)
   {
      // Gives the connected flag as a Boolean for "connected" and null for every other name.
      if ( "connected" == name )
      {
         return connected ? Boolean.TRUE : Boolean.FALSE;
      }
      return null;
   }
   
   @Override
   protected boolean localSet(String name, f handler)
   {
      // Stores the handler for one of the three hook names and returns true; any other name
      // returns false.
      if ( "connectionEstablished" == name )
      {
         this.connectionEstablishedHandler = handler;
         return true;
      }
      else if ( "connectionFailed" == name)
      {
         connectionFailedHandler = handler;
         return true;
      }
      else if ( "handleMessage" == name)
      {
         messageHandler = handler;
         return true;
      }
      
      return false;
   }
   
   //=========================================================================
	//
	// Registered functions
	//
	//=========================================================================
   
   private static class ConnectFunction implements i
   {
      @Override
      public int a(h env, int count)
      {
         // Script wrapper for connect; passing any argument raises a RuntimeException.
         if ( count != 0 )
         {
            throw new RuntimeException( 
               "Incorrect number of arguments, expecting none" );
         }
         
         getInstance().connect();
         return 0;
      }
   }
   
   private static class DisconnectFunction implements i
   {
      @Override
      public int a(h env, int count)
      {
         // Script wrapper for disconnect with the same no-argument rule.
         if ( count != 0 )
         {
            throw new RuntimeException( 
               "Incorrect number of arguments, expecting none" );
         }
         
         getInstance().disconnect();
         return 0;
      }
   }  
   
   private static class SendFunction implements i
   {
      @Override
      public int a(h env, int count)
      {
         // Takes a destination String at position 0 and a b_2 at position 1; the id from
         // sendRequest is not handed back and 0 is returned.
         if ( count != 2 )
         {
            throw new RuntimeException( 
               "Incorrect number of arguments, expecting <destination>,<table>" );
         }
         
         String  destination  = (String)  env.a( 0 );
         b_2     table        = (b_2)     env.a( 1 );         
         getInstance().sendRequest(destination, table);
         return 0;
      }
   }
}
