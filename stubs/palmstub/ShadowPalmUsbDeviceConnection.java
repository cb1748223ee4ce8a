package palmstub;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * STAND-IN: the USB connection to the palm device ({@link PalmDevice}), as a Robolectric shadow.
 * Control requests are the numbers of JXAndroidStandaloneDevice; the data they ask for is then read
 * in bulk from 0x81 (images) or 0x83 (features, enrolment image), at most 16 KiB a read as on
 * hosts before Android 9. A read with nothing pending ends at once with -1, as a timed-out
 * transfer does.
 */
@Implements(UsbDeviceConnection.class)
public class ShadowPalmUsbDeviceConnection {
    private static final int FRAME_MILLIS = 30;
    private static final int MAX_TRANSFER = 16384;

    private final byte[][] pending = new byte[2][];
    private final int[] offset = new int[2];

    @Implementation
    protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
        return PalmDevice.isClaimable();
    }

    @Implementation
    protected void close() {
    }

    @Implementation
    protected synchronized int controlTransfer(int requestType, int request, int value, int index,
            byte[] buffer, int offsetInBuffer, int length, int timeout) {
        switch (request) {
            case 34: // power
                PalmDevice.setPowered(value != 0);
                return 0;
            case 23: // RGB LED: value red + green << 8, index blue
                PalmDevice.setLed(value, index);
                return 0;
            case 50: // palm height
                return reply(buffer, offsetInBuffer, length, le(PalmDevice.distance(), 2));
            case 64: { // device info: image height at 16-17, width at 18-19
                byte[] info = new byte[24];
                System.arraycopy(le(PalmDevice.HEIGHT, 2), 0, info, 16, 2);
                System.arraycopy(le(PalmDevice.WIDTH, 2), 0, info, 18, 2);
                return reply(buffer, offsetInBuffer, length, info);
            }
            case 69: // serial
                return reply(buffer, offsetInBuffer, length, PalmDevice.SERIAL.getBytes());
            case 68: // vein image, streamed at the camera's frame rate
                sleep();
                queue(0, PalmDevice.veinImage());
                return 0;
            case 80: // start enrolment
                PalmDevice.startEnroll();
                return 0;
            case 81: { // enrolment state
                int[] state = PalmDevice.enrollState();
                return reply(buffer, offsetInBuffer, length, new byte[] {(byte) state[0], (byte) state[1]});
            }
            case 82: // export enrolment feature
                return export(buffer, offsetInBuffer, length, PalmDevice.enrolledFeature());
            case 85: // recognition feature
                return export(buffer, offsetInBuffer, length, PalmDevice.recognitionFeature());
            case 0x53: { // export enrolment image: packet `index` of `value` bytes
                byte[] image = PalmDevice.enrolledImage();
                int start = index * value;
                if (image == null || start >= image.length) {
                    return export(buffer, offsetInBuffer, length, null);
                }
                byte[] packet = new byte[Math.min(value, image.length - start)];
                System.arraycopy(image, start, packet, 0, packet.length);
                return export(buffer, offsetInBuffer, length, packet);
            }
            default:
                return -1;
        }
    }

    @Implementation
    protected synchronized int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offsetInBuffer,
            int length, int timeout) {
        int queue = endpoint.getAddress() == 0x83 ? 1 : 0;
        byte[] data = pending[queue];
        if (data == null || offset[queue] >= data.length) {
            return -1;
        }
        int count = Math.min(Math.min(length, MAX_TRANSFER), data.length - offset[queue]);
        System.arraycopy(data, offset[queue], buffer, offsetInBuffer, count);
        offset[queue] += count;
        return count;
    }

    /** A ready flag, the length (32-bit little-endian) and, when ready, the data queued on 0x83. */
    private int export(byte[] buffer, int offsetInBuffer, int length, byte[] data) {
        byte[] head = new byte[length];
        if (data != null) {
            head[0] = 1;
            System.arraycopy(le(data.length, 4), 0, head, 1, 4);
            queue(1, data);
        }
        return reply(buffer, offsetInBuffer, length, head);
    }

    private void queue(int queue, byte[] data) {
        pending[queue] = data;
        offset[queue] = 0;
    }

    private static int reply(byte[] buffer, int offsetInBuffer, int length, byte[] data) {
        int count = Math.min(length, data.length);
        System.arraycopy(data, 0, buffer, offsetInBuffer, count);
        return count;
    }

    private static byte[] le(int value, int size) {
        byte[] out = new byte[size];
        for (int i = 0; i < size; i++) {
            out[i] = (byte) (value >> (8 * i));
        }
        return out;
    }

    private static void sleep() {
        try {
            Thread.sleep(FRAME_MILLIS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
