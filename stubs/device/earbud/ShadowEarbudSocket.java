package earbud;

import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Part of the stand-in earbud: Robolectric's BluetoothSocket shadow whose streams are the
 * earbud's end of the RFCOMM link.
 */
@Implements(BluetoothSocket.class)
public class ShadowEarbudSocket extends ShadowBluetoothSocket {
    StandInEarbud.SppLink link;

    /**
     * Fails as a real RFCOMM connect does when no earbud is in range to accept it.
     */
    @Implementation
    @Override
    protected void connect() throws IOException {
        if (link == null) {
            throw new IOException("no earbud in range");
        }
        super.connect();
    }

    @Implementation
    @Override
    protected InputStream getInputStream() {
        return link.toPhone;
    }

    @Implementation
    @Override
    protected OutputStream getOutputStream() {
        return link.fromPhone;
    }
}
