import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.StreamConnection;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;
import com.intel.bluetooth.MicroeditionConnector;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The MIDlet plays Battleships over BlueCove's emulated air; the test is the other phone, a
 * second emulated device in the same JVM, and speaks the game's messages over the btspp link.
 */
public class BluetoothBattleTest {

    private static final String GAME = "00112233445566778899AABBCCDDEEFF";

    private static Phone phone;
    private static Object peerStack;

    @BeforeClass
    public static void startBothPhones() throws Exception {
        phone = Phone.startToSoldier();
        phone.press(Phone.RIGHT_SOFT);
        PetMenuCanvas menu = phone.waitFor(PetMenuCanvas.class);
        phone.until(() -> menu.thread != null);
        Phone.pause(300);
        // Named after the menu's random attack check, which only a named soldier can get.
        Pet pet = (Pet) Phone.field(phone.midlet, "gameData");
        pet.setName("pavoc");
        pet.setGender(0);
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        // The phone's stack stays the default of its threads; the other phone gets a stack of its own.
        BlueCoveImpl.useThreadLocalBluetoothStack();
        BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
        EmulatorTestsHelper.runNewEmulatorStack(() -> peerStack = BlueCoveImpl.getCurrentThreadBluetoothStackID()).join();
    }

    @Test
    public void hostsABattleResolvesTheOpponentsShotAndSeesHimLeave() throws Exception {
        GameMenuCanvas menu = openMultiplayer();
        // The rank and outcome that a finished battle leaves behind.
        Phone.set(Phone.field(phone.midlet, "battleScreen"), "rank", 90);
        Phone.set(Phone.field(phone.midlet, "battleScreen"), "playerVictoryFlag", true);
        phone.press(Phone.FIRE);
        assertEquals(GameMenuCanvas.STATE_HOSTING, Phone.field(menu, "state"));

        // The other phone finds the game's service on this phone and joins it.
        String address = LocalDevice.getLocalDevice().getBluetoothAddress();
        StreamConnection[] link = new StreamConnection[1];
        peer(() -> link[0] = (StreamConnection) MicroeditionConnector.open(findGame(address))).join();
        phone.until(() -> Phone.field(menu, "state").equals(GameMenuCanvas.STATE_HOST_SETUP));

        // The host picks Auto Setup and starts first; its fleet arrives as a ship positions message.
        phone.press(Phone.DOWN);
        phone.press(Phone.RIGHT_SOFT);
        BattleGameCanvas battle = phone.waitFor(BattleGameCanvas.class);
        assertTrue((Boolean) Phone.field(battle, "startsFirst"));
        DataInputStream in = new DataInputStream(link[0].openInputStream());
        DataOutputStream out = new DataOutputStream(link[0].openOutputStream());
        byte[] hostShips = new byte[in.readInt()];
        in.readFully(hostShips);
        assertArrayEquals(battle.playerFleet.toByteArray(), Arrays.copyOfRange(hostShips, 8, hostShips.length));

        // This phone deploys, takes the turn, steps its cursor onto a host ship and fires.
        BattleshipGrid fleet = new BattleshipGrid();
        fleet.placeShipsRandomly();
        byte[] ships = fleet.toByteArray();
        int row = 0, col = 0;
        while (battle.playerFleet.cellAt(row, col) < 0) {
            if (++col == 12) {
                col = 0;
                row++;
            }
        }
        // Messages: 2 ship positions, 1 state change (4 own turn, 5 fired), 3 cursor position.
        send(out, new int[] {2, ships.length}, ships);
        phone.until(() -> Phone.field(battle, "opponentState").equals(Phone.field(battle, "STATE_WAIT")));
        assertArrayEquals(ships, battle.enemyFleet.toByteArray());
        send(out, new int[] {1, 4}, new byte[0]);
        phone.until(() -> Phone.field(battle, "gameState").equals(Phone.field(battle, "STATE_OPPONENT_TURN")));
        // The leave prompt is open when the opponent fires.
        phone.press(Phone.LEFT_SOFT);
        phone.until(() -> Phone.field(battle, "gameState").equals(Phone.field(battle, "STATE_PAUSE")));
        send(out, new int[] {3, row, col}, new byte[0]);
        send(out, new int[] {1, 5}, new byte[0]);
        phone.until(() -> Phone.field(battle, "gameState").equals(Phone.field(battle, "STATE_OPPONENT_FIRED")));
        assertTrue(battle.playerFleet.cellAt(row, col) <= -100);
        assertEquals(1, Phone.field(battle, "enemyHits"));

        // This phone leaves: the host shows that player 2 has left, and Ok takes it back with
        // this unfinished battle's result: rank 0, lost.
        in.close();
        out.close();
        link[0].close();
        phone.until(() -> Phone.field(battle, "gameState").equals(Phone.field(battle, "STATE_DISCONNECTED")));
        Pet pet = (Pet) Phone.field(phone.midlet, "gameData");
        int leadership = (Integer) Phone.field(pet, "leadership"), strength = (Integer) Phone.field(pet, "strength");
        phone.press(Phone.LEFT_SOFT);
        phone.waitFor(PetMenuCanvas.class);
        assertEquals(leadership, (Integer) Phone.field(pet, "leadership"), 100);
        assertEquals(strength - 100000, (Integer) Phone.field(pet, "strength"), 100);
    }

    @Test
    public void readsAMessageWhoseSizeArrivesInPieces() throws Exception {
        BluetoothManager manager = new BluetoothManager(null);
        // A slow link that hands over two bytes a read.
        manager.inputStream = new ByteArrayInputStream(new byte[] {0, 0, 0, 3, 7, 8, 9}) {
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 2));
            }
        };
        Method readData = BluetoothManager.class.getDeclaredMethod("readData");
        readData.setAccessible(true);
        assertArrayEquals(new byte[] {7, 8, 9}, (byte[]) readData.invoke(manager));
    }

    @Test
    public void joiningAPhoneThatHostsNoGameSaysSoAndCancelLeaves() throws Exception {
        GameMenuCanvas menu = openMultiplayer();
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertEquals(GameMenuCanvas.STATE_SEARCHING, Phone.field(menu, "state"));
        // An inquiry on BlueCove's air takes eleven seconds.
        for (int i = 0; i < 300 && !Phone.field(menu, "state").equals(GameMenuCanvas.STATE_DEVICE_LIST); i++) {
            Phone.pause(100);
        }
        String[] peerName = new String[1];
        peer(() -> peerName[0] = LocalDevice.getLocalDevice().getFriendlyName()).join();
        assertEquals(1, phone.midlet.bluetooth.getDeviceCount());
        assertEquals(peerName[0], phone.midlet.bluetooth.getDeviceName(0));

        // The other phone hosts nothing: joining it says so, Devices lists it again and Cancel leaves.
        phone.press('1');
        phone.until(() -> Phone.field(menu, "state").equals(GameMenuCanvas.STATE_MESSAGE));
        assertTrue(menu.statusMessage.indexOf("NOT HOSTING A GAME") > 0);
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(GameMenuCanvas.STATE_DEVICE_LIST, Phone.field(menu, "state"));
        phone.press(Phone.LEFT_SOFT);
        phone.waitFor(PetMenuCanvas.class);
    }

    private static GameMenuCanvas openMultiplayer() throws Exception {
        phone.waitFor(PetMenuCanvas.class);
        phone.press(Phone.FIRE);
        GameMenuCanvas menu = phone.waitFor(GameMenuCanvas.class);
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertEquals(GameMenuCanvas.STATE_MULTIPLAYER_MENU, Phone.field(menu, "state"));
        return menu;
    }

    /** Runs the body on the other phone's Bluetooth stack, in a thread of its own. */
    private static Thread peer(Callable<Object> body) {
        Thread thread = new Thread(() -> {
            try {
                BlueCoveImpl.setThreadBluetoothStackID(peerStack);
                body.call();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        thread.start();
        return thread;
    }

    /** The connection URL of the game's service on the device with this address. */
    private static String findGame(String address) throws Exception {
        ServiceRecord[] found = new ServiceRecord[1];
        DiscoveryListener listener = new DiscoveryListener() {
            public void deviceDiscovered(RemoteDevice device, DeviceClass cod) {
            }

            public void inquiryCompleted(int type) {
            }

            public void servicesDiscovered(int id, ServiceRecord[] records) {
                found[0] = records[0];
            }

            public synchronized void serviceSearchCompleted(int id, int code) {
                notifyAll();
            }
        };
        synchronized (listener) {
            LocalDevice.getLocalDevice().getDiscoveryAgent().searchServices(null, new UUID[] {new UUID(GAME, false)},
                    new RemoteDevice(address) {}, listener);
            listener.wait(10000);
        }
        return found[0].getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
    }

    private static void send(DataOutputStream out, int[] ints, byte[] data) throws Exception {
        out.writeInt(ints.length * 4 + data.length);
        for (int i : ints) {
            out.writeInt(i);
        }
        out.write(data);
        out.flush();
    }
}
