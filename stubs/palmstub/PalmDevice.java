package palmstub;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import javax.imageio.ImageIO;

/**
 * STAND-IN for the built-in "960" palm-vein scanner on USB (vendor 0xA7A9, product 0x0620), which
 * cannot be had here. It answers the vendor requests of JXAndroidStandaloneDevice and its 960
 * subclass through {@link ShadowPalmUsbDeviceConnection}. A hand is an image: the device streams
 * it as the 480x640 gray vein image and computes its 560-byte feature from it, in the layout that
 * FeatureConvert reads (a print unit, then a vein unit, each a 24-byte header and 256 values).
 */
public final class PalmDevice {
    public static final int VENDOR_ID = 0xA7A9;
    public static final int PRODUCT_ID = 0x0620;
    public static final int WIDTH = 480;
    public static final int HEIGHT = 640;
    static final int FEATURE_SIZE = 560;
    static final String SERIAL = "STANDIN-960-0001";
    /** Distance the device reports with no hand over it. */
    static final int NO_HAND = 30;
    /** Distance of a presented hand, inside the capture window. */
    static final int HAND_DISTANCE = 120;
    private static final int GRID = 16;

    private static byte[] hand;
    private static boolean powered = true;
    private static boolean claimable = true;
    private static int enrollProgress;
    private static byte[] enrolledFeature;
    private static byte[] enrolledImage;
    private static int led = -1;

    private PalmDevice() {
    }

    /** Plugs the device, fresh, into the context's UsbManager, with permission granted. */
    public static UsbDevice attach(Context context) {
        synchronized (PalmDevice.class) {
            hand = null;
            powered = true;
            claimable = true;
            led = -1;
            startEnroll();
        }
        UsbEndpoint capture = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0);
        UsbEndpoint data = new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0);
        UsbInterface usbInterface = new UsbInterface(0, 0, "palm", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
        usbInterface.setEndpoints(new Parcelable[] {capture, data});
        UsbConfiguration configuration = new UsbConfiguration(1, "palm", 0x80, 250);
        configuration.setInterfaces(new Parcelable[] {usbInterface});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", VENDOR_ID, PRODUCT_ID,
                UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0, "stand-in", "palm vein 960", "1.0",
                new UsbConfiguration[] {configuration}, SERIAL, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return SERIAL;
                    }
                });
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        return device;
    }

    /** Holds the hand in the image over the scanner, scaled to 480x640 gray. */
    public static synchronized void present(BufferedImage image) {
        hand = gray(image);
    }

    /** The 560-byte feature the device computes for the hand in the image. */
    public static byte[] featureOf(BufferedImage image) {
        return feature(gray(image));
    }

    private static byte[] gray(BufferedImage image) {
        BufferedImage gray = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D graphics = gray.createGraphics();
        graphics.drawImage(image, 0, 0, WIDTH, HEIGHT, null);
        graphics.dispose();
        byte[] pixels = new byte[WIDTH * HEIGHT];
        gray.getRaster().getDataElements(0, 0, WIDTH, HEIGHT, pixels);
        return pixels;
    }

    public static void present(File imageFile) throws IOException {
        BufferedImage image = ImageIO.read(imageFile);
        if (image == null) {
            throw new IOException("not an image: " + imageFile);
        }
        present(image);
    }

    public static synchronized void removeHand() {
        hand = null;
    }

    /** Another program holds the device's interface, so it cannot be claimed. */
    public static synchronized void holdInterfaceElsewhere() {
        claimable = false;
    }

    static synchronized boolean isClaimable() {
        return claimable;
    }

    public static synchronized boolean isPowered() {
        return powered;
    }

    /** The last colour sent to the RGB LED as {r, g, b}, or null when none was sent. */
    public static synchronized int[] ledColour() {
        return led < 0 ? null : new int[] {led & 0xFF, (led >> 8) & 0xFF, (led >> 16) & 0xFF};
    }

    static synchronized void setPowered(boolean on) {
        powered = on;
    }

    static synchronized void setLed(int redGreen, int blue) {
        led = (redGreen & 0xFFFF) | ((blue & 0xFF) << 16);
    }

    /** The hand the sensor sees: none while powered down. */
    static synchronized byte[] seenHand() {
        return powered ? hand : null;
    }

    static synchronized int distance() {
        return seenHand() == null ? NO_HAND : HAND_DISTANCE;
    }

    /** The vein image streamed on 0x81: the hand, or a dark frame with none. */
    static synchronized byte[] veinImage() {
        byte[] seen = seenHand();
        return seen == null ? new byte[WIDTH * HEIGHT] : seen.clone();
    }

    static synchronized void startEnroll() {
        enrollProgress = 0;
        enrolledFeature = null;
        enrolledImage = null;
    }

    /**
     * One poll of the enrolment: {progress, tip}. With no hand progress drops to 0 with tip 1
     * (place your palm); a held hand brings it to 100 over four polls (tip 5, keep still, then
     * 100, done), when the enrolment feature and image are taken.
     */
    static synchronized int[] enrollState() {
        if (enrollProgress == 100) {
            return new int[] {100, 100};
        }
        byte[] seen = seenHand();
        if (seen == null) {
            enrollProgress = 0;
            return new int[] {0, 1};
        }
        enrollProgress += 25;
        if (enrollProgress < 100) {
            return new int[] {enrollProgress, 5};
        }
        enrolledFeature = feature(seen);
        enrolledImage = seen.clone();
        return new int[] {100, 100};
    }

    static synchronized byte[] enrolledFeature() {
        return enrolledFeature;
    }

    static synchronized byte[] enrolledImage() {
        return enrolledImage;
    }

    /** The recognition feature of the hand in view, or null with none. */
    static synchronized byte[] recognitionFeature() {
        byte[] seen = seenHand();
        return seen == null ? null : feature(seen);
    }

    /**
     * Print unit: the texture (mean difference of neighbouring pixels) of each cell of a 16x16
     * grid; vein unit: each cell's mean brightness. Both taken about their average and scaled to
     * the int8 range, so the same hand gives the same feature and another hand another one.
     */
    static byte[] feature(byte[] gray) {
        int cellWidth = WIDTH / GRID;
        int cellHeight = HEIGHT / GRID;
        double[] brightness = new double[GRID * GRID];
        double[] texture = new double[GRID * GRID];
        for (int y = 0; y < HEIGHT; y++) {
            for (int x = 0; x < WIDTH; x++) {
                int cell = (y / cellHeight) * GRID + x / cellWidth;
                int value = gray[y * WIDTH + x] & 0xFF;
                brightness[cell] += value;
                if (x + 1 < WIDTH) {
                    texture[cell] += Math.abs(value - (gray[y * WIDTH + x + 1] & 0xFF));
                }
            }
        }
        byte[] out = new byte[FEATURE_SIZE];
        writeUnit(out, 0, 1, texture);
        writeUnit(out, 280, 0, brightness);
        return out;
    }

    private static void writeUnit(byte[] out, int head, int type, double[] values) {
        double mean = Arrays.stream(values).average().orElse(0);
        double peak = Arrays.stream(values).map(v -> Math.abs(v - mean)).max().orElse(0);
        out[head] = (byte) 0xAD;
        out[head + 2] = 2;
        out[head + 4] = (byte) type;
        out[head + 6] = 0;
        out[head + 7] = 1; // data length 256, little-endian
        for (int i = 0; i < values.length; i++) {
            out[head + 24 + i] = (byte) Math.round(peak == 0 ? 0 : (values[i] - mean) * 127 / peak);
        }
    }
}
