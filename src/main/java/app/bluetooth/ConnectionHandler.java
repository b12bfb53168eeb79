/*
 * Runs DeviceConnector's queued work: message 100 starts a connection to the current device, and
 * message 101, posted 100 ms after each connect, asks for a battery read.
 */
package app.bluetooth;

import android.os.Handler;
import android.os.Message;

public class ConnectionHandler extends Handler {
    public final DeviceConnector connector;

    public ConnectionHandler(DeviceConnector connector){
        this.connector = connector;
    }

    @Override
    public void handleMessage(Message msg){
        switch(msg.what){
            case 100:
                // Dropping any other queued 100 messages first turns several pending connect
                // requests into a single connect call.
                connector.handler.removeMessages(100);
                if(connector.device != null){
                    connector.device.connect(connector.context);
                }
                break;
            case 101:
                if(connector.device != null){
                    connector.requestRead();
                }
        }
    }
}
