import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DataElement;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

/**
 * Manages all Bluetooth communications.  Calls back to the owner
 * to notify caller when app status is determined. Communication
 * with server uses an Active Object pattern. A thread which maintains
 * the output stream is setup.  This way slow Bluetooth links do not
 * stall app responsiveness.  Thread is then left to pump data from a
 * queue.
 */
public final class BluetoothManager implements DiscoveryListener, Runnable
{
    public BluetoothManager(MobilePet owner) 
    {
    	this.owner = owner;

        dataPump = new DataPump();
    }

    private final class DataPump implements Runnable
    {
    	Thread pumpThread = null;
    	BluetoothManager manager = null;
    	Vector pending = new Vector(); // holds PendingData objects
    	
    	{
        	manager = BluetoothManager.this;   		
    	}
    	
    	private void startPump()
    	{
    		if (pumpThread == null)
    		{
    			pumpThread = new Thread(this);
    			pumpThread.start();
    		}        		
    	}
    	public final void stop()
    	{
    		// Abort the pumping thread
    		pumpThread = null;
    		pending.removeAllElements();
    	}
    	
    	/**
    	 * Adds data to the queue and then ensures the pump
    	 * is running  
    	 */
    	public final void enqueue(byte[] data)
    	{
    		pending.addElement(new PendingData(data));
    		
    		if (pumpThread == null)
    		{
    			startPump();
    		}
    	}
    	
    	public final void run()
    	{
    		try
    		{
        		Thread thisThread = Thread.currentThread();
        		
        		while (pumpThread == thisThread)
        		{
        			if (pending.size() > 0)
        			{
        				PendingData pendingData = (PendingData) pending.firstElement();
        				pending.removeElementAt(0);
        				
        				manager.writeData(pendingData.data);
        				
        				try
        				{
        					Thread.sleep(50);
        				}
        				catch (Exception e)
        				{ /* don't worry about errors */ }
        			}
        			else
    				{
    					try
        				{
    						// Sleep for 100 milliseconds
        					Thread.sleep(100);
        				}
        				catch (Exception e)
        				{ /* don't worry about errors */ }
    				}
        		}
    		}
    		catch (Exception ee)
    		{ /* fail silently */ }
    	}
    }

    private static class PendingData
    {
    	public byte[] data = null;
    	
    	PendingData(byte[] data)
    	{
    		this.data = new byte[data.length];
    		
    		for (int i = 0; i < data.length; i++)
    		{
    			this.data[i] = data[i];
    		}
    	}
    }

    /**
     * This method initializes Bluetooth hardware.
     * 
     * @return true if hardware is available, false otherwise.
     */
    public final boolean enableBluetooth()
    {
        boolean ready = true;

        try
        {
            localDevice = LocalDevice.getLocalDevice();
            localDevice.setDiscoverable(DiscoveryAgent.GIAC);
            discoveryAgent = localDevice.getDiscoveryAgent();
        } 
        catch (BluetoothStateException bte)
        {
            ready = false;
        }

        return ready;
    }
    
    /**
     * Returns the friendly name of the local Bluetooth device being used
     * to advertise our services upon. 
     */
    public final String getFriendlyName()
    {
    	return localDevice.getFriendlyName();
    }

    /**
     * Causes the current set of devices to be cleared.  Then
     * initiates a new search for devices found to currently exist.
     */
    public final void startSearch()
    {
    	hosting = false;
        startStage(STATE_SEARCH_DEVICES);
    }

    /**
     * Cancel current operation.
     */
    public final void cancelOperation()
    {    	
    	synchronized (this)
    	{
	        if (state == STATE_SEARCH_DEVICES)
	        {
	            discoveryAgent.cancelInquiry(this);
	        }
	        else if (state == STATE_SEARCH_SERVICES)
	        {
	            for (int i = 0; i < searchIds.length; i++)
	            {
	                discoveryAgent.cancelServiceSearch(searchIds[i]);
	            }
	        }
    	}
    }

    /**
     * Disconnect from peer.  Closes input, output and stream
     * connection.
     */
    public final void disconnect()
    {
    	synchronized (this)
    	{
	        // Shutdown data pump
	        dataPump.stop();
	
	        // Clear any input device from UI
	        searchDeviceIndex = -1;
	        workerThread = null;
	        // Read by the report at the end
	        boolean wasHosting = hosting;
	        hosting = false;
	        foundDevices = new Vector();
	        serviceRecords = new Vector();
	        serverStopped = true;

    		cancelOperation();
	        setDiscoverableMode(false);
	        
	        try
	        {
	            if (inputStream != null)
	            {
	                inputStream.close();
	            }
	
	            inputStream = null;
	        }
	        catch (IOException ioe)
	        {
	            inputStream = null;
	        }
	
	        try
	        {
	            if (outputStream != null)
	            {
	                outputStream.close();
	            }
	
	            outputStream = null;
	        }
	        catch (IOException ioe)
	        {
	            outputStream = null;
	        }
	
	        try
	        {
	            if (streamConnection != null)
	            {
	                streamConnection.close();
	            }
	
	            streamConnection = null;
	        }
	        catch (IOException ioe)
	        {
	            streamConnection = null;
	        }
	
	        try
	        {
	            if (serverNotifier != null)
	            {
	                serverNotifier.close();
	            }
	
	            serverNotifier = null;
	        }
	        catch (IOException ioe)
	        {
	            serverNotifier = null;
	        }
	
	        // Release and reacquire the local Bluetooth device, forcing a GC in between
	        try
	        {
	            localDevice = null;
	            discoveryAgent = null;
	            
	        	System.gc();

	            localDevice = LocalDevice.getLocalDevice();
	            localDevice.setDiscoverable(DiscoveryAgent.GIAC);
	            discoveryAgent = localDevice.getDiscoveryAgent();
	        } catch (BluetoothStateException bte)
	        {
	            owner.onBluetoothError(bte);
	        }
	        
	        if ((inputStream == null) && (outputStream == null)
	                && (streamConnection == null))
	        {
	            log("disconnect: Disconnected");
	            
	            if (owner != null)
	            {
	            	if (wasHosting)
	            	{
	            		owner.onBluetoothEvent(DISCONNECTED_HOSTING);
	            	}
	            	else
	            	{
	            		owner.onBluetoothEvent(DISCONNECTED);
	            	}
	            }
	        }
    	}
    }

    /**
     * Start server and wait for a client to connect.
     */
    public final void startServer()
    {
    	hosting = true;
    	serverStopped = false;
        startStage(STATE_SERVER_START);
    }

    /**
     * Issue a "wait for input" call.
     */
    public final void waitForData()
    {
        log("waitForData()");
        startStage(STATE_WAIT_FOR_DATA);
    }

    /**
     * The current device count.
     * 
     * @return
     *      The number of devices found in the current inquiry.
     */
    public final int getDeviceCount()
    {
        return foundDevices.size();
    }
    
    /**
     * Get a devices name by providing an index 
     * 
     * @param index The index in to the list of devices found
     * @return Devices name
     */
    public final String getDeviceName(int index)
    {
        try
        {
	    	if (showFriendlyNames)
	    	{
		        return (String) deviceNames.elementAt(index);
	    	}
	    	else
	    	{
		        RemoteDevice device = (RemoteDevice) foundDevices.elementAt(index);
		        return device.getFriendlyName(false);
	    	}
        }
        catch (Exception e)
        {
        	return null;
        }
    }

    /**
     * Initiate search for services.
     * 
     * @param index
     *      The device index to search.
     */
    public final void searchServicesFor(int index)
    {
    	try
    	{
	        searchDeviceIndex = index;
	        startStage(STATE_SEARCH_SERVICES);
    	}
    	catch (Exception e)
    	{ }
    }

    /**
     * Connect to the services found on the searched device. 
     * 
     * Uses the discovered services records to determine 
     * service connection URL and then initiates a call to 
     * javax.microedition.io.Connector to establish a data connection
     * stream.
     */
    public final void connectToServices()
    {
        startStage(STATE_CONNECT);
    }
    
    //-------------------------------------------------------------------------
    // DiscoveryListener callback methods start here.

    /**
     * Calls back to notifier to report when a new Bluetooth device
     * is discovered.  The location of the device discovered is passed
     * as a reference, as well as the device class.  We are only interested
     * in phone devices, so we use the device class to determine if
     * the device discovered should be reported or not.
     */
    public final void deviceDiscovered(RemoteDevice remoteDevice,
            DeviceClass cod)
    {
        // Only report device if not already forwarded and it is a
        // phone device.
        if ((foundDevices.indexOf(remoteDevice) == -1)
                && (cod.getMajorDeviceClass() == 512))
        {
            log("deviceDiscovered: device found!");
            foundDevices.addElement(remoteDevice);
            
            if (showFriendlyNames)
            {
		        String deviceName = null;
	
		        try
		        {
		            deviceName = remoteDevice.getFriendlyName(false);
		        } 
		        catch (Exception e)
		        {
		            deviceName = "Unknown";
		        }
	
		        deviceNames.addElement(deviceName);
            }
        }
    }

    /**
     * Callback for the device inquiry.
     */
    public final void inquiryCompleted(int discType)
    {
        if ((discType == DiscoveryListener.INQUIRY_COMPLETED)
                && (foundDevices.size() == 0))
        {
            owner.onBluetoothEvent(NO_DEVICES_FOUND);
        }
        else
        {
            owner.onBluetoothEvent(discType);
        }
    }

    public final void servicesDiscovered(int transId, ServiceRecord[] record)
    {
        log("servicesDiscovered: Service found... (" + transId + ")");

        for (int i = 0; i < record.length; i++)
        {
            serviceRecords.addElement(record[i]);
        }
    }

    /**
     * Pass service search completed response code back to the owner.
     */
    public final void serviceSearchCompleted(int transID, int respCode)
    {
        owner.onBluetoothEvent(respCode);
    }
    
    //-------------------------------------------------------------------------
    // Methods used by thread
    
    /**
     * The main worker routine.
     */
    public final void run()
    {
        if (state == STATE_WAIT_FOR_DATA)
        {
            byte[] data;
            boolean run = true;
            
            while (run)
            {
                try
                {
	                // Check for incoming data
	                if ((data = readData()) != null)
	                {
	                    owner.onDataReceived(data);
	                }
                } 
                catch (IOException ioe)
                {
                	log(ioe.toString());
                	
                    // Input stream was probably closed at the owner
                    run = false;
                    workerThread = null;
                    
                    if (hosting)
                    {
                    	if (serverStopped)
                    	{
                    		owner.onBluetoothEvent(DISCONNECTED_HOSTING);
                    	}
                    	else
                    	{
                    		owner.onBluetoothEvent(106);
                    	}
                    }
                    else
                    {
                		owner.onBluetoothEvent(DISCONNECTED);
                    }
                }
            }
        } 
        else if (state == STATE_SEARCH_DEVICES)
        {
            log("Searching for devices ...");
            setDiscoverableMode(true);
            searchDevices();
        }
        else if (state == STATE_SEARCH_SERVICES)
        {
            log("Searching for services for " + searchDeviceIndex + " ...");
            searchServices(searchDeviceIndex);
        }
        else if (state == STATE_CONNECT)
        {
        	String url = "";
        	boolean connected = false;
            
            // Try all service connection URLs on this device
            for (int i = serviceRecords.size() - 1; i >= 0; i--)
            {
		        try
		        {
		            ServiceRecord record = (ServiceRecord) serviceRecords.elementAt(i);

                    url = record.getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
                    
                    // No connection URL in the service record, build one by hand
                    if (url == null)
                    {
                    	long channel = 0;

	                    try
	                    {
	                        RemoteDevice device = record.getHostDevice();
	
	                        DataElement d = record.getAttributeValue(0x0004);
	                        Enumeration e = (Enumeration) d.getValue();
	                        e.nextElement();
	                        d = (DataElement) e.nextElement();
	                        e = (Enumeration) d.getValue();
	                        d = (DataElement) e.nextElement();
	                        d = (DataElement) e.nextElement();
	                        channel = d.getLong();
	                        url = "btspp://" + device.getBluetoothAddress() +
	                                ":" + channel +
	                                ";authenticate=false;encrypt=false;master=false";
	                    }
                        catch (Exception e)
	                    {
	                        RemoteDevice device = record.getHostDevice();
	
	                        // Service records has 0x0004 attribute value == null
                            url = "btspp://" + device.getBluetoothAddress() +
                                    ":0;authenticate=false;encrypt=false;master=false";
	                    }
                    }
                    
                    log("Attempting to open connection to " + url);
                    
    		        // Obtain a stream connection to the remote peer device - service conection URL
    		        streamConnection = (StreamConnection) Connector.open(url, Connector.READ_WRITE, true);
    		            
    		        // Remove from discoverable mode
    				setDiscoverableMode(false);

                    // Setup input and output streams
    		        inputStream = streamConnection.openInputStream();
    		        outputStream = streamConnection.openOutputStream();
                   
                    connected = true;
                    break;
		        }
                catch (Exception e)
                {                
                	// A link whose streams failed to open is closed before the next record is tried
                	try
                	{
                		if (inputStream != null)
                		{
                			inputStream.close();
                		}
                		if (streamConnection != null)
                		{
                			streamConnection.close();
                		}
                	}
                	catch (IOException ioe)
                	{
                	}
                	inputStream = null;
                	streamConnection = null;
                	// Iterate to next service record...
                }
            }
            
            if (connected)
            {
        		workerThread = null;
        		owner.onBluetoothEvent(CONNECTED);
            }
            else if (serviceRecords.size() == 0)
            {
                workerThread = null;
                owner.onBluetoothEvent(SERVICE_SEARCH_NO_RECORDS);
            }
            else
            {
        		workerThread = null;
        		owner.onBluetoothEvent(CONNECTION_FAILED);
            }
        }
        else if (state == STATE_SERVER_START)
        {
	        try
	        {
	            setDiscoverableMode(true);
	
	            // Create the server connection notifier for our service UUID.
	            serverNotifier = (StreamConnectionNotifier) Connector.open("btspp://"
	                    + "localhost:"
	                    + serviceUuidString
	                    + ";name=Sprite");
	            
	            if (serverNotifier == null)
	            {
	            	owner.onBluetoothError(new Exception("Unable to start Bluetooth server."));
	            }
	
	            streamConnection = serverNotifier.acceptAndOpen();
	
	            if (streamConnection != null)
	            {
	                log("Client connection obtained... we have a client!");
	            }
	
	            setDiscoverableMode(false);
	            inputStream = streamConnection.openInputStream();
	
	            if (inputStream != null)
	            {
	                log("Server obtained InputStream to client");
	            }
	
	            outputStream = streamConnection.openOutputStream();
	
	            if (outputStream != null)
	            {
	                log("Server obtained OutputStream to client");
	            }
	
	            workerThread = null;
	            owner.onBluetoothEvent(SERVER_START);
	        } 
	        catch (Exception e)
	        {
	            workerThread = null;
	            
	            if (!serverStopped)
	            {
	            	owner.onBluetoothError(e);
	            }
	        }
        }

        workerThread = null;
    }

    /**
     * Reads one length-prefixed chunk of data from the input stream.
     * Throws an IOException if the stream is not open, has reached
     * its end or the chunk cannot be read.
     */
    private byte[] readData() throws IOException
    {
        final int sizeInt = 4;
    	byte[] data = null;
        DataInputStream dis = null;
        byte[] sizeData = new byte[sizeInt];
        int dataSize = 0;
        int size;

        if (inputStream != null)
        {
            log("readData: Reading data...");
            
            try
            {            	
	            // Need chunk size first
	            // Make one attempt to read 4 bytes, because we may have got 4 bytes
	            // in a separate data call. Thus data may still be in stream.
	            if ((size = inputStream.read(sizeData)) == -1)
	            {
	                size = inputStream.read(sizeData);
	            }
	
	            if (size == -1)
	            {
	                log("readData: EOF reached.");
	
	                // Must always inform owner if input stream is closed.
	                throw new IOException("readData: EOF reached on InputStream");
	            }

	            // The rest of the size may come in later reads on a slow link
	            new DataInputStream(inputStream).readFully(sizeData, size, sizeInt - size);
	
	            dis = new DataInputStream(new ByteArrayInputStream(sizeData));
	
	            try
	            {
	            	dataSize = dis.readInt();
	            	
	            	if (dataSize < 0)
	            	{
	            		throw new IOException("readData: invalid chunk size " + dataSize);
	            	}
	            	
	            	// Collect the chunk as it arrives rather than allocating it up front
	            	ByteArrayOutputStream chunk = new ByteArrayOutputStream();
	            	byte[] buffer = new byte[Math.min(dataSize, 1024)];
	            	int remaining = dataSize;
	            
	            	while (remaining > 0)
	            	{
	            		int count = inputStream.read(buffer, 0, Math.min(remaining, buffer.length));
	            		
	            		if (count == -1)
	            		{
	            			throw new IOException("readData: EOF reached on InputStream");
	            		}
	            		
	            		chunk.write(buffer, 0, count);
	            		remaining -= count;
	            	}
	            	
	            	data = chunk.toByteArray();
	            }
	            catch (Exception e)
	            {
	                throw new IOException("readData: " + e.toString());
	            }         
            }
            catch (IOException e)
            {
                throw e;
            }
        }
        else
        {
            throw new IOException("readData: " + "InputStream is not open, cannot read data.");
        }
        return data;
    }

    /**
     * This should be provided as a way of sending data only - marshalling
     * should be handled by caller.
     */
    public final void sendData(byte[] data)
    {
        dataPump.enqueue(data);
    }
    
    private void writeData(byte[] data)
    {    
    	ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        
        if (outputStream != null)
        {
            try
            {
                log("writeData: Writing " + data.length + " bytes...");
                
                dos.writeInt(data.length);
                dos.write(data);
            
                outputStream.write(bos.toByteArray());
                outputStream.flush();
            } 
            catch (IOException e)
            {
                log("writeData: " + e.toString());
            }
        } 
        else
        {
            log("writeData: OutputStream is not open, cannot write data.");
        }
    }
    
    private void setDiscoverableMode(boolean discoverable)
    {
        if (discoverable)
        {
            try
            {
                if (localDevice != null)
                {
                    localDevice.setDiscoverable(DiscoveryAgent.GIAC);
                    log("This device is now discoverable.");
                }
            } 
            catch (BluetoothStateException bte)
            {
                log("Error setting localDevice to discoverable");
                bte.printStackTrace();
            }
        } 
        else
        {
            try
            {
                localDevice.setDiscoverable(DiscoveryAgent.NOT_DISCOVERABLE);
                log("This device is now hidden.");
            } 
            catch (BluetoothStateException bte)
            {
                log("Error setting localDevice to hidden");
                bte.printStackTrace();
            }
        }
    }

    private void searchDevices()
    {
        foundDevices = new Vector();
        serviceRecords = new Vector();
        deviceNames = new Vector();

        if (discoveryAgent != null)
        {
            try
            {
                discoveryAgent.startInquiry(DiscoveryAgent.GIAC, this);
            } 
            catch (BluetoothStateException bte)
            {
                owner.onBluetoothError(bte);
            }
        }
        else
        {
            log("searchDevices Error: discoveryAgent is null");
        }
    }

    private void searchServices(int deviceIndex)
    {
        searchUuids[0] = serviceUuid;
        searchIds = new int[foundDevices.size()];

        if (foundDevices.size() > deviceIndex)
        {
            RemoteDevice device = (RemoteDevice) foundDevices.elementAt(deviceIndex);

            try
            {
                searchIds[deviceIndex] = discoveryAgent.searchServices(null, searchUuids, device, this);
            } 
            catch (BluetoothStateException bte)
            {
                owner.onBluetoothEvent(SERVICE_SEARCH_ERROR);
                searchIds[deviceIndex] = -1;
            }
        } 
        else
        {
            log("searchServices: Invalid device index");
            owner.onBluetoothEvent(SERVICE_SEARCH_ERROR);
        }
    }

    /**
     * Set the current operation state and run it in a worker thread.
     * 
     * @param stage
     *            The new state.
     */
    private void startStage(int stage)
    {
        if (workerThread == null)
        {
            log("doStage(" + stage + ")");
            state = stage;
            workerThread = new Thread(this);
            workerThread.start();
        }
        else
        {
            log("doStage(" + stage + ") : thread running, aborting.");
        }
    }
    
    private void log(String text)
    {
        if (debugLogging) {System.out.println(text);}
    }


    private int state = BluetoothManager.STATE_IDLE;
    private DiscoveryAgent discoveryAgent = null;
    private LocalDevice localDevice = null;
    private boolean debugLogging = true;
    private Vector foundDevices = new Vector();
    private Vector serviceRecords = new Vector();
    private Vector deviceNames = new Vector();

    private static String serviceUuidString = "00112233445566778899AABBCCDDEEFF";
    private static final UUID serviceUuid = new UUID(serviceUuidString, false);
    private UUID[] searchUuids = new UUID[1];
    private int[] searchIds;
    private static int STATE_IDLE = -1;
    private static int STATE_SEARCH_DEVICES = 1;
    private static int STATE_SEARCH_SERVICES = 2;
    private static int STATE_CONNECT = 3;
    private static int STATE_SERVER_START = 4;
    private static int STATE_WAIT_FOR_DATA = 5;
    private MobilePet owner;

    private int searchDeviceIndex = -1;
    
    public boolean showFriendlyNames = false;
    public Thread workerThread;
    public boolean hosting = false;
    public boolean serverStopped = true;
    
    //-------------------------------------------------------------------------     
    // I/O
    public StreamConnectionNotifier serverNotifier;
    public StreamConnection streamConnection;
    public InputStream inputStream = null;
    public OutputStream outputStream = null;
    
    private DataPump dataPump = null;         
    
    //-------------------------------------------------------------------------
    // Response codes

    /** Service discovery caused error in transaction */
    public static final int SERVICE_SEARCH_ERROR = DiscoveryListener.SERVICE_SEARCH_ERROR;
    /** Service discovery caused no records discovered */
    public static final int SERVICE_SEARCH_NO_RECORDS = DiscoveryListener.SERVICE_SEARCH_NO_RECORDS;

    /** Service connection obtained */
    public static final int CONNECTED = 102;
    /** Service start successful */
    public static final int SERVER_START = 104;
    /** No devices found during inquiry */
    public static final int NO_DEVICES_FOUND = 101;
    /** Service connection not established */
    public static final int CONNECTION_FAILED = 107;
    /** Service connection closed */
    public static final int DISCONNECTED = 103;
    /** Service connection closed while hosting */
    public static final int DISCONNECTED_HOSTING = 105;   
}
