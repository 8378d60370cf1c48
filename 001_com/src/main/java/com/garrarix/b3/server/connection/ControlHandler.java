package com.garrarix.b3.server.connection;

import com.garrarix.b3.server.ServerRuntimeInstance;
import com.garrarix.b3.server.ui.BaseServerUI;
import com.garrarix.owimpl.fw.log.ILogger;
import com.garrarix.owimpl.fw.log.LoggerFactory;
import com.eibus.bdf.BackendConnection;
import com.eibus.co.Action;
import com.eibus.co.BusDoc;
import com.eibus.co.Control;
import com.eibus.version.Version;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Control handler for generic servers.
 * Control actions to handle: 
 *  connection/create; returns ConnectionId
 *  connection/release
 *  deactivate
 *  ping
 *  GetTypeAndVersion
 *  Reset; Resets the server statistics
 *  GetStats; Get the Server Statistics
 *
 */
public class ControlHandler {

    /**
     * Shared by every handler instance, so all connection messages from this class log under the
     * same name.
     */
    private static final ILogger s_logger =
        LoggerFactory.createLogger("com.garrarix.b3.server.connection", "ControlHandler");
    
    private static final String LOG_PREFIX = "GENERIC SERVER: ";
    private BusListenerImpl m_busListener;
    
    //Server Implementation instances, one per connection.
    private Hashtable m_serverImplHash = new Hashtable();
    /**
     * Static, so connection IDs keep counting across all ControlHandler instances in the process.
     * The counter is only ever incremented, never reset.
     */
    private static int s_ServerImplCounter = 0;

    //For Statistics
    //not thread safe
    public static int STATE_NUM_TOTAL_CALLS=0;
    public static int STATE_NUM_DLL_CALLS=0;
    public static int STATE_NUM_SQL_CALLS=0;
    public static int STATE_NUM_UPDATE_CALLS=0;
	public static int STATE_NUM_CONTROL_CALLS=0;
    public static int STATE_NUM_BUSERRORS=0;
    public static int STATE_NUM_APPERRORS=0;
    public static int STATE_NUM_FATALERRORS=0;
    public static long STATE_TIME_STARTED=0; //holds the timestamp in millsec when the statics were reset, is also initial value to show when the server was started
    public static long STATE_TIME_PROCESSING=0; //total msec spent in processing all req

    public ControlHandler(BusListenerImpl busListener) {
        m_busListener=busListener;
    }
    
    /**********************************************************************************/
    /*                      handleControlMessage                                      */
    /**********************************************************************************/
    /**
    * the busdoc contains a control message, the control object has been initialized.
    * handles the requested control action and replies on the busdoc
    *
    * @param  controlBusdoc the busdoc that contains the control request
    * @param  controlMessage control message object
    */
    public void handleControlMessage(BusDoc controlBusdoc, Control controlMessage) {
		// Counted before the type check, so control messages that are not action requests are
		// included too. A reset zeroes this count after its own increment.
		STATE_NUM_CONTROL_CALLS++;
        // Messages that are not requests for action get no reply at all.
        if(controlMessage.getTypeIsRequestForAction() ) {
            Action action = controlMessage.getAction() ;
            String actionTp = action.getActionType() ; 
            // A null action type matches no branch and ends in the unknown-action error reply,
            // which shows it as 'null'.
            if(actionTp!=null
                 && actionTp.equalsIgnoreCase(BackendConnection.CONTROLMESSAGE_CONNECTION_CREATE)){
                 s_logger.message(LOG_PREFIX+actionTp+" message received");
                 //Create server instance, return the ID to the caller
                 ServerRuntimeInstance serverImplI = m_busListener.m_callBackObject.createServerRuntimeInstance();
                //createServerRuntimeInstance may return null, fatal error.
                 if(serverImplI==null){ 
                     s_logger.errorMessage(LOG_PREFIX+"create Instance failed, Connection/Instance model not implemented in this backend");
                     m_busListener.ReplyErrorBusdoc(controlBusdoc, "Server: Error, CreateConnection failed, Connection/Instance model not implemented in this backend");
                     return;
                 }                
                //State display
                BaseServerUI dialog = serverImplI.getServerDialog();
                 // The dialog may be null when the server runs without a UI.
                 if(dialog!=null) dialog.SetStats(true);
                 //optional parameter in control message
                 String userName = action.getActionParameter();

                 if(serverImplI!=null) {
                     //DB_initialize runs in the calling thread
                     
                     String millsecNow = ""+(System.currentTimeMillis()+1); 
                      //create connectionID from counter and current time
                     String connectID = ""+(s_ServerImplCounter++)+"-"+millsecNow.substring(8,millsecNow.length());
                     m_serverImplHash.put(connectID, serverImplI); 
                     // The ID is replied before DB_initialize runs, so the caller can already hold
                     // it while initialization is still in progress.
                     m_busListener.ReplyActionMessage(controlBusdoc, actionTp,connectID);
                       //report InstanceID as answer on action
                     s_logger.message(LOG_PREFIX+"serverRuntimeInstance created with ID "+connectID+", current # instances = "+m_serverImplHash.size());

                     s_logger.message(LOG_PREFIX+"serverRuntimeInstance initializing");
                     // Failures here are logged and replied as an error, and the instance is
                     // removed from the hash and released by the factory.
                     try {
                        if (userName==null || userName.length()==0) { //applications that don't support parameters
                            serverImplI.DB_initialize(-1,"");
                        } else {
                            //first character is the application domain digit, the rest is passed on
                            char appDomainInfo = userName.charAt(0);
                            // Example: "3jdoe" calls DB_initialize(3, "jdoe"). A non-digit first
                            // character makes parseInt throw NumberFormatException, which the
                            // catch below handles.
                            serverImplI.DB_initialize(Integer.parseInt(""+appDomainInfo), userName.substring(1, userName.length()));
                        }
                     }
                     catch (Throwable e) { 
                         s_logger.message(LOG_PREFIX+"error initializing, "+e.getMessage());
                         m_busListener.ReplyErrorBusdoc(controlBusdoc, "Server: Error initializing ServerImpl instance, "+e.getMessage());
                         m_serverImplHash.remove(connectID);
                         m_busListener.m_callBackObject.releaseServerRuntimeInstance(serverImplI);
                     }
                     
                 }
                 else{
                     //Server implementation factory failed, return error on connectionCreate message
                     m_busListener.ReplyErrorBusdoc(controlBusdoc, "Server: Error Creating ServerImpl instance, BackendConnection Model not implemented");
                     
                 }            
                 
            }//connection/create
            else if(actionTp!=null
             && actionTp.equalsIgnoreCase(BackendConnection.CONTROLMESSAGE_CONNECTION_RELEASE)){
                //release connection

                 String connectID = action.getActionParameter();
                 s_logger.message(LOG_PREFIX+actionTp+" message received for ConnectionID "+connectID);
                 // ""+connectID turns a missing parameter into the key "null", so the lookup
                 // cannot throw. The remove below only runs when the lookup found an instance.
                 ServerRuntimeInstance serverImplI = (ServerRuntimeInstance)m_serverImplHash.get(""+connectID);
                 // Logs every registered key, one line per open connection.
                 Enumeration en = m_serverImplHash.keys();
                 while(en.hasMoreElements()){
                     s_logger.message("Key ="+(String)en.nextElement());
                 }
                 if(serverImplI!=null) {
                     //State display
                    BaseServerUI dialog = serverImplI.getServerDialog();
                     if(dialog!=null) dialog.SetStats(true);
                     //Let the factory release the connection
                     m_busListener.m_callBackObject.releaseServerRuntimeInstance(serverImplI);
                     //Remove connection from hash, release this instance
                     m_serverImplHash.remove(connectID);
                     m_busListener.ReplyActionMessage(controlBusdoc, actionTp,"Released "+connectID); //report connectionID as answer on action
                     s_logger.message(LOG_PREFIX+"serverRuntimeInstance released with ID "+connectID+", current # instances = "+m_serverImplHash.size());

                 }
                 else{
                     //connectID not found in hash, return error on connectionRelease message
                     m_busListener.ReplyErrorBusdoc(controlBusdoc, "Server: Error Releasing ServerImpl instance with ID "+connectID);
                 }            
                
            }//connection/release
            else  if(actionTp!=null && (actionTp.equalsIgnoreCase("deactivate"))) {
                //reply first, then send the stop signal to the server implementation
                s_logger.message(LOG_PREFIX+"Stop message received, sending stop signal to the server implementation");
                // The reply is sent before stopping, so the caller gets its answer before the
                // server shuts down.
                m_busListener.ReplyActionMessage(controlBusdoc, actionTp,"");
				m_busListener.m_callBackObject.stopAndClose(2);
            }//deactivate
            else if(actionTp!=null && (actionTp.equalsIgnoreCase("ping"))) {
                //Send back ping reply, no values.
                s_logger.message(LOG_PREFIX+"ping message received");
                m_busListener.ReplyActionMessage(controlBusdoc, actionTp,"");
            }//ping
            else if(actionTp!=null && (actionTp.equalsIgnoreCase("gettypeandversion"))) {
                //Send back the Typeandversion String of this generic server as Option value
                s_logger.message(LOG_PREFIX + "Request for Type and Version message received");
                String optionVal = Version.getTypeAndVersion(m_busListener.m_ServerType);        
                m_busListener.ReplyActionMessage(controlBusdoc, actionTp, optionVal);        
            }//GetTypeAndVersion
            else if(actionTp!=null && actionTp.equalsIgnoreCase("reset")) {
                //Reset all the server statistics
                s_logger.message(LOG_PREFIX+"Reset Statistics Control message received");
				STATE_NUM_TOTAL_CALLS=0;
				STATE_NUM_DLL_CALLS=0;
				STATE_NUM_SQL_CALLS=0;
				STATE_NUM_UPDATE_CALLS=0;
				STATE_NUM_CONTROL_CALLS=0;
				STATE_NUM_BUSERRORS=0;
				STATE_NUM_APPERRORS=0;
				STATE_NUM_FATALERRORS=0;
				STATE_TIME_PROCESSING = 0; //total spent time was reseted
                // Restarts the interval that getstats reports as its last field.
                STATE_TIME_STARTED = System.currentTimeMillis();
                s_logger.message(LOG_PREFIX+"Statistics were reset");
                m_busListener.ReplyActionMessage(controlBusdoc, actionTp,"");
            }//Reset
            else if(actionTp!=null && actionTp.equalsIgnoreCase("getstats")) {
                //Statistics from Connection level
                s_logger.message(LOG_PREFIX+"getStatistics Control message received");
                // Ten '#'-separated fields in this fixed order; the last is milliseconds since
                // start or reset. Example: "5#0#0#0#3#0#0#0#120#60000". Reordering changes what
                // each position means to the receiver.
                String stats = STATE_NUM_TOTAL_CALLS+"#"+
	                 STATE_NUM_DLL_CALLS+"#"+
					 STATE_NUM_SQL_CALLS+"#"+
					 STATE_NUM_UPDATE_CALLS+"#"+
					 STATE_NUM_CONTROL_CALLS+"#"+
				     STATE_NUM_BUSERRORS+"#"+
	                 STATE_NUM_APPERRORS+"#"+
		             STATE_NUM_FATALERRORS+"#"+
		             STATE_TIME_PROCESSING+"#"+
		             (System.currentTimeMillis()-STATE_TIME_STARTED);

                s_logger.message(LOG_PREFIX+"Returning Statistics "+stats);
                m_busListener.ReplyActionMessage(controlBusdoc, actionTp,stats);
            }//GetStats
            else {
                //unknown control message
                s_logger.errorMessage(LOG_PREFIX+"Unknown Action Type '" + actionTp + "' in Control Message");
                m_busListener.ReplyErrorBusdoc(controlBusdoc, "Unknown Action Type '"+actionTp+"' in Control Message");        
            }
        }
        
    }

    /**
     * get the server implementation instance of a connection id.
     *
     * @param  connectID id of the connection
     */
    public ServerRuntimeInstance getProcess(String connectID) {
    	// Returns null for an unknown ID. A null ID throws NullPointerException because Hashtable
    	// rejects null keys.
    	return (ServerRuntimeInstance)m_serverImplHash.get(connectID);
    }

}
