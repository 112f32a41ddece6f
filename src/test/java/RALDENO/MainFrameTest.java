/*
 * Tests MainFrame by pressing its buttons with ActionEvents dispatched straight to them, then
 * reading the notes field and the flash file. Each test binds port 4243 in setUp before anything
 * connects. It then either starts a FlashDevice on that socket or accepts on it directly to act as
 * the device. press waits on frame.thread, so the notes it returns are those of a finished upload.
 * tearDown closes the socket, which ends the device's accept loop and frees the port for the next
 * test.
 */
package RALDENO;

import static org.junit.Assert.*;

import java.awt.EventQueue;
import java.awt.FileDialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.io.DataInputStream;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import kflash.FlashDevice;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Runs under a display (xvfb-run -a); the device stand-in listens on port 4243 of this machine.
public class MainFrameTest {
	/**
	 * Gives each test a fresh folder that is deleted after it, so flash.bin and the image files
	 * never carry over between tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	MainFrame frame;
	ServerSocket server;
	File flash;

	@Before
	public void setUp() throws Exception {
		frame = new MainFrame();
		frame.ipText.setText("127.0.0.1");
		server = new ServerSocket(4243);
		flash = tmp.newFile("flash.bin");
	}

	@After
	public void tearDown() throws Exception {
		server.close();
		frame.dispose();
	}

	void startDevice(int memsize) {
		new FlashDevice(server, flash.getPath(), memsize).start();
	}

	byte[] image(int length) {
		byte data[] = new byte[length];
		// Seeding with the length makes the bytes repeatable: two images of 40000 bytes are
		// identical.
		new Random(length).nextBytes(data);
		return data;
	}

	// Press Upload with this image chosen and wait for the upload to end
	String upload(byte data[]) throws Exception {
		File file = tmp.newFile();
		Files.write(file.toPath(), data);
		frame.fileText.setText(file.getPath());
		return press();
	}

	String press() throws Exception {
		frame.uploadBtn.dispatchEvent(new ActionEvent(frame.uploadBtn, ActionEvent.ACTION_PERFORMED, "Upload"));
		// Waiting for the upload thread means the notes text read next is complete.
		frame.thread.join();
		return frame.notesText.getText();
	}

	@Test
	public void startShowsTheWindowAsLaidOut() {
		assertTrue(frame.isShowing());
		assertEquals("Upload new Firmware", frame.getTitle());
		assertEquals(new java.awt.Rectangle(286, 185, 70, 24), frame.browseBtn.getBounds());
		assertEquals(391, frame.notesText.getWidth());
		assertEquals(frame.rebootBtn.getPreferredSize(), frame.rebootBtn.getSize());
	}

	@Test
	public void browsePutsTheChosenPathInTheFileField() throws Exception {
		// Pressed on the event thread, as a click is; the dialog is then hidden from its modal loop
		EventQueue.invokeLater(() -> frame.browseBtn.dispatchEvent(
				new ActionEvent(frame.browseBtn, ActionEvent.ACTION_PERFORMED, "Browse")));
		FileDialog fd = null;
		// Polls with no timeout until the Browse handler's dialog is showing.
		while (fd == null)
			for (Window w : Window.getWindows())
				if (w instanceof FileDialog && w.isShowing())
					fd = (FileDialog)w;
		fd.setDirectory(tmp.getRoot().getPath() + File.separator);
		fd.setFile("image.bin");
		FileDialog dialog = fd;
		EventQueue.invokeAndWait(() -> dialog.setVisible(false));
		// An empty task queued behind the hide makes sure the events posted before it have run
		// before fileText is checked.
		EventQueue.invokeAndWait(() -> {});
		assertEquals(new File(tmp.getRoot(), "image.bin").getPath(), frame.fileText.getText());
	}

	@Test
	public void uploadSendsTheImageAndBurnsIt() throws Exception {
		// 65536 bytes of device memory hold the 1300-byte image; the device writes exactly its top
		// bytes to flash, so the file must equal the image.
		startDevice(65536);
		byte data[] = image(1300);
		String notes = upload(data);
		assertTrue(notes, notes.contains("Sector:1/1 transfering data.\n"));
		assertTrue(notes, notes.endsWith("Burning: \nRebooting\nFinished\n"));
		assertArrayEquals(data, Files.readAllBytes(flash.toPath()));
	}

	@Test
	public void eachAlgorithmBurnsAnImageOfSeveralSectors() throws Exception {
		startDevice(65536);
		byte data[] = image(40000);
		// INIT resets the device's base and top, so each pass rewrites flash with the same image.
		for (int alg : new int[] {frame.ALG_LARGE1, frame.ALG_LARGE2, frame.ALG_SMALL}) {
			frame.Algorithm = alg;
			String notes = upload(data);
			assertTrue(notes, notes.contains(alg == frame.ALG_SMALL ? "Sector:2 transfering data.Burning\n" : "Sector:2/2 transfering data.\n"));
			assertTrue(notes, notes.endsWith("Burning block 0\nRebooting\nFinished\n"));
			assertArrayEquals(data, Files.readAllBytes(flash.toPath()));
		}
		// ALG_SMALL: a last sector of whole blocks is burnt too
		data = image(40960);
		upload(data);
		// Flash holds only the bytes written, so equality shows every sector of the 40960-byte
		// image was sent and burnt.
		assertArrayEquals(data, Files.readAllBytes(flash.toPath()));
	}

	@Test
	public void imageLargerThanTheDeviceMemoryIsRefused() throws Exception {
		// 1024 bytes is less than 1300, so the device answers -2 to a MALLOC asking for more or to
		// a WRITE past its memory.
		startDevice(1024);
		assertTrue(upload(image(1300)).endsWith("Out of Memory\n"));
		frame.Algorithm = frame.ALG_LARGE2;
		assertTrue(upload(image(1300)).endsWith("Cannot allocate memory\n"));
	}

	@Test
	public void uploadErrorsShowInTheNotesAndUploadCanBePressedAgain() throws Exception {
		// With nothing listening on 4243, the connection is refused.
		server.close();
		String notes = upload(image(1300));
		assertTrue(notes, notes.contains("Connection refused"));

		server = new ServerSocket(4243);
		startDevice(65536);
		// fileText still names the last image, so pressing again re-uploads it to the
		// now-listening device.
		assertTrue(press().endsWith("Finished\n"));

		frame.fileText.setText(new File(tmp.getRoot(), "missing.bin").getPath());
		notes = press();
		assertTrue(notes, notes.contains("(No such file or directory)"));
	}

	@Test
	public void uploadStopsWithoutAnAck() throws Exception {
		frame.fileText.setText(tmp.newFile().getPath());
		frame.uploadBtn.dispatchEvent(new ActionEvent(frame.uploadBtn, ActionEvent.ACTION_PERFORMED, "Upload"));
		// The test plays the device: it reads the 32-byte header of eight ints and answers with 32
		// zero bytes, so the answer's proc is 0 rather than 100.
		Socket device = server.accept();
		new DataInputStream(device.getInputStream()).readFully(new byte[32]);
		device.getOutputStream().write(new byte[32]);
		frame.thread.join();
		assertEquals("Initialising \nNo Ack from device\n", frame.notesText.getText());
	}

	@Test
	public void rebootSendsTheRebootCommand() throws Exception {
		frame.rebootBtn.dispatchEvent(new ActionEvent(frame.rebootBtn, ActionEvent.ACTION_PERFORMED, "Reboot"));
		DataInputStream in = new DataInputStream(server.accept().getInputStream());
		int hdr[] = new int[8];
		for (int i=0;i<8;i++)
			hdr[i] = in.readInt();
		// Index 4 is the proc, and 6 is REBOOT, which FlashDevice never answers.
		assertArrayEquals(new int[] {200, 32, 0, 0, 6, 0, 0, 0}, hdr);
	}

	// Opens the window and closes it; the program must end
	public static class Closer {
		/**
		 * Runs in a child JVM, so exiting cannot end the test run.
		 */
		public static void main(String[] args) {
			MainFrame frame = new MainFrame();
			frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
		}
	}

	@Test
	public void closingTheWindowEndsTheProgram() throws Exception {
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"-cp", System.getProperty("java.class.path"), Closer.class.getName()).inheritIO().start();
		boolean ended = p.waitFor(30, TimeUnit.SECONDS);
		// Kills the child if it is still running; if it timed out, the assertion on the next line
		// fails before exitValue is reached.
		p.destroy();
		assertTrue(ended);
		assertEquals(0, p.exitValue());
	}
}
