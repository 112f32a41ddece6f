package RALDENO;

import borland.jbcl.layout.XYConstraints;
import borland.jbcl.layout.XYLayout;

import java.awt.AWTEvent;
import java.awt.Button;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Label;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Socket;

public class MainFrame extends Frame implements Runnable {

	Button browseBtn = new Button();
	Button uploadBtn = new Button();
	TextField fileText = new TextField();
	TextField ipText = new TextField();
	Label ipLabel = new Label();
	Socket skt;
	DataOutputStream os;
	DataInputStream is;
	FileInputStream fileis;
	Thread thread;

	final int KFLASH_INIT = 1;
	final int KFLASH_WRITE = 2;
	final int KFLASH_BURN = 3;
	final int KFLASH_CLEAN = 4;
	final int KFLASH_NOP1 = 5;
	final int KFLASH_REBOOT = 6;
	final int KFLASH_MALLOC = 7;
	final int KFLASH_INITSECT = 11;
	final int KFLASH_BURNSECT = 13;

	final int KFLASH_ACK = 100;
	final int KFLASH_ERR = -1;

	final int PKT_KFLASH = 200;
	/**
	 * A sector of 32768 bytes holds exactly 64 blocks of 512, so ptr reaches each sector boundary
	 * after a whole number of blocks.
	 */
	final int BLKSIZE = 512;
	/**
	 * Matches the eight int fields of FLHdr, 8 x 4 = 32 bytes.
	 */
	final int HDRSIZE = 32;
	final int SECTORSIZE = 32 * 1024;

	final int EMALLOC = -2;
	final int EOTHER = -1;

	final int ALG_LARGE1 = 1;
	final int ALG_LARGE2 = 2;
	final int ALG_SMALL = 5;

	// Set which algorithm to use
	// (ALG_LARGE1 = 1 -> write the whole image, then burn it at once
	//  ALG_LARGE2 = 2 -> malloc ram for the whole image, then burn it at once
	//  ALG_SMALL = 5 -> malloc one sector, init and burn sector by sector)
	int Algorithm = ALG_LARGE1;

	// Send a 4 byte int
	void sendPrim(int i) throws IOException {
		// DataOutputStream writes big-endian, so the device must read network byte order.
		os.writeInt(i);
	}

	// send a 4 byte float
	void sendPrim(float i) throws IOException {
		os.writeFloat(i);
	}

	// Send a byte array
	void sendPrim(byte ii[]) throws IOException {
		os.write(ii,0,ii.length);
	}

	// send an int array
	void sendPrim(int ii[]) throws IOException {
		for (int i=0; i < ii.length; i++)
			os.writeInt(ii[i]);
	}

	// send a floating point array
	void sendPrim(float ii[]) throws IOException {
		for (int i=0; i < ii.length; i++)
			os.writeFloat(ii[i]);
	}

	// use java reflection to send a generic object 
	void sendObject(Object ii) throws IOException {
		Field fields[];
		// Only int and float fields and byte, int or float arrays are written; other field types
		// send nothing, and a write error is thrown to the caller.
		fields = ii.getClass().getDeclaredFields();

		for (int i=0;i<fields.length;i++) {
			if (fields[i].getType().isArray()) {
				try {
					if (fields[i].getType().getComponentType().getName().startsWith("byte")) 
						sendPrim((byte[])fields[i].get(ii));
					if (fields[i].getType().getComponentType().getName().startsWith("int")) 
						sendPrim((int[])fields[i].get(ii));
					if (fields[i].getType().getComponentType().getName().startsWith("flo")) 
						sendPrim((float[])fields[i].get(ii));
				}
				catch (IllegalAccessException e) {
				}
			}
			else {
				try {
					if (fields[i].getType().getName().startsWith("int")) 
						sendPrim(fields[i].getInt(ii));
					if (fields[i].getType().getName().startsWith("flo")) 
						sendPrim(fields[i].getFloat(ii));
				}
				catch (IllegalAccessException e) {
				}
			}
		}
	}

	// recv a 4 bytes int
	int recvInt() throws IOException {
		return is.readInt();
	}

	// recv a 4 byte float
	float recvFloat() throws IOException {
		return is.readFloat();
	}

	// recv a raw byte array
	void recvArray(byte i[]) throws IOException {
		is.read(i);
	}

	// recv an array of 4 byte ints
	void recvArray(int i[]) throws IOException {
		for (int j=0;j<i.length;j++)
			i[j] = is.readInt();
	}

	// recv an array of 4 byte floats
	void recvArray(float i[]) throws IOException {
		for (int j=0;j<i.length;j++)
			i[j] = is.readFloat();
	}

	// use java reflection to recv an object
	void recvObject(Object ii) throws IOException {
		Field fields[];
		// Fields are filled in place; arrays must already be sized, since their length decides how
		// much is read.
		fields = ii.getClass().getDeclaredFields();

		for (int i=0;i<fields.length;i++) {
			if (fields[i].getType().isArray()) {
				try {
					if (fields[i].getType().getComponentType().getName().startsWith("byte")) 
						recvArray((byte[])fields[i].get(ii));
					if (fields[i].getType().getComponentType().getName().startsWith("int")) 
						recvArray((int[])fields[i].get(ii));
					if (fields[i].getType().getComponentType().getName().startsWith("flo")) 
						recvArray((float[])fields[i].get(ii));
				}
				catch (IllegalAccessException e) {
					System.out.println("error="+e.toString());
				}
			}
			else {
				try {
					if (fields[i].getType().getName().startsWith("int")) 
						fields[i].setInt(ii, recvInt());
					if (fields[i].getType().getName().startsWith("flo")) 
						fields[i].setFloat(ii, recvFloat());
				}
				catch (IllegalAccessException e) {
					System.out.println("error="+e.toString());
				}
			}
		}
	}

	XYLayout xYLayout1 = new XYLayout();
	TextArea notesText = new TextArea();
	Button rebootBtn = new Button();

	int state = 0;

	public void run() {	
		// uploadBtn_actionPerformed sets state to 1 before starting the thread, so a stray start
		// with state 0 does nothing.
		if (state != 0) {
			try {
				state = 1;
				upload();
			}
			catch (Exception ex) {
				notesText.append(ex.getMessage());
			}
			// Close the connection and the image file, after success or failure.
			try {
				skt.close();
				fileis.close();
			}
			catch (Exception ex) {
			}
			// Reset even after a failure, so Upload can be pressed again.
			state = 0;
		}
	}

	//Construct the frame
	public MainFrame() {
		enableEvents(AWTEvent.WINDOW_EVENT_MASK);
		try {
			jbInit();
		} catch (Exception e) {
			e.printStackTrace();
		}
		setVisible(true);
	}
	//Main method
	public static void main(String[] args) {
		new MainFrame();
	}
	private void jbInit() throws Exception {
		this.setBackground(Color.orange);
		this.setSize(new Dimension(400, 325));
		this.setLayout(xYLayout1);
		this.setTitle("Upload new Firmware");

		browseBtn.setLabel("Browse");
		browseBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				browseBtn_actionPerformed(e);
			}
		});
		uploadBtn.setLabel("Upload");
		uploadBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				uploadBtn_actionPerformed(e);
			}
		});
		ipLabel.setText("IP Address");
		notesText.setEditable(false);
		rebootBtn.setLabel("Reboot");
		rebootBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				rebootBtn_actionPerformed(e);
			}
		});
		this.add(browseBtn,      new XYConstraints(286, 185, 70, 24));
		this.add(uploadBtn,      new XYConstraints(286, 248, 70, 24));
		this.add(fileText,       new XYConstraints(33, 184, 233, -1));
		this.add(ipText,     new XYConstraints(110, 218, 157, 22));
		this.add(ipLabel, new XYConstraints(34, 222, 92, 15));
		this.add(notesText, new XYConstraints(0, 0, 391, -1));
		this.add(rebootBtn, new XYConstraints(202, 250, -1, -1));
	}

	/**
	 * Bytes are summed as unsigned 0..255, e.g. {0xFF, 0x01} gives 256; at most 512 x 255 =
	 * 130560, so no overflow.
	 */
	int csum(byte buffer[],int length) {
		int checksum = 0;
		for (int i=0;i<length;i++) {
			int val=buffer[i];
			if (val < 0) val += 256;
			checksum += val;
		}
		return checksum;
	}

	//Overridden so we can exit when window is closed
	protected void processWindowEvent(WindowEvent e) {
		super.processWindowEvent(e);
		if (e.getID() == WindowEvent.WINDOW_CLOSING) {
			// Exiting also ends any upload thread still running.
			System.exit(0);
		}
	}

	void browseBtn_actionPerformed(ActionEvent e) {
		FileDialog fd = new FileDialog(this,"Select");
		fd.setVisible(true);
		fileText.setText(fd.getDirectory()+fd.getFile());
	}

	/**
	 * Header-only command: size is just HDRSIZE, and address and checksum stay zero.
	 */
	void sendFLcmd(int cmd, int len) throws IOException {
		FLHdr fl=new FLHdr();
		fl.pkt=PKT_KFLASH;
		fl.size=HDRSIZE;
		fl.id=0;
		fl.reserved=0;
		fl.proc=cmd;
		fl.address=0;
		fl.len=len;
		fl.checksum=0;
		sendObject(fl);
	}

	void upload() throws Exception {
		notesText.setText("");

		notesText.append("Initialising \n");

		skt = new Socket(ipText.getText(),4243);
		os = new DataOutputStream(skt.getOutputStream());
		is = new DataInputStream(skt.getInputStream());

		File file = new File(fileText.getText());
		fileis = new FileInputStream(file);
		byte buf[] = new byte[BLKSIZE];
		int bytes,ptr = 0;
		int imagelength = (int)file.length();
		// Whole sectors only, e.g. 100000 bytes gives 3; the progress text adds one for a partial
		// sector ("Sector:1/4").
		int blocks = imagelength/SECTORSIZE;
		boolean finnished;
		FLHdr fl = new FLHdr();
		FLHdr recvfl = new FLHdr();

		// send init command
		sendFLcmd(KFLASH_INIT,0);

		// Every command waits for a reply whose proc is KFLASH_ACK before going on.
		recvObject(recvfl);
		if (recvfl.proc != KFLASH_ACK) 
			throw new Exception("No Ack from device\n");

		notesText.append("Sending data to host \n");
		// malloc memory for new image
		if (Algorithm == ALG_LARGE2) {
			sendFLcmd(KFLASH_MALLOC,imagelength);

			recvObject(recvfl);
			if (recvfl.proc != KFLASH_ACK) 
				throw new Exception("Cannot allocate memory\n");
		}

		// malloc memory for one sector
		if (Algorithm == ALG_SMALL) {
			sendFLcmd(KFLASH_MALLOC,SECTORSIZE);

			recvObject(recvfl);
			if (recvfl.proc != KFLASH_ACK) 
				throw new Exception("Cannot allocate memory\n");
		}

		// keep writing blocks to host
		ptr = 0;
		// The loop can also end through the break, on an empty file.
		do {
			// read 512 bytes from disk
			bytes = fileis.read(buf,0,BLKSIZE);
			if (bytes <= 0) break;

			// a short read, or reaching the file's length, marks the last block
			finnished = (bytes<BLKSIZE) || (ptr+bytes == imagelength);

			// inform user of progress
			if (Algorithm != ALG_SMALL)
				if ((ptr % SECTORSIZE)==0)
					notesText.append("Sector:"+(ptr/SECTORSIZE+1)+"/"+(imagelength/SECTORSIZE+1)+" transfering data.\n");

			// inform user of progress and init a new sector
			if (Algorithm == ALG_SMALL) {
				// Each sector is initialised before its first block is written.
				if ((ptr % SECTORSIZE)==0) {
					notesText.append("Sector:"+(ptr/SECTORSIZE+1)+" transfering data.");
					sendFLcmd(KFLASH_INITSECT,0);
					recvObject(recvfl);
					if (recvfl.proc != KFLASH_ACK) 
						throw new Exception("No Ack from device\n");
				}
			}

			// send data header
			fl.pkt=PKT_KFLASH;
			fl.proc=KFLASH_WRITE;
			// ALG_LARGE1 uses the file offset as the address; the others add 65536, e.g. ptr 1024
			// gives 66560.
			if (Algorithm == ALG_LARGE1)
				fl.address=ptr;
			else
				fl.address=ptr+65536;
			fl.len=bytes;
			// Packet size counts the header too, e.g. 512 + 32 = 544.
			fl.size=bytes+HDRSIZE;
			fl.checksum=csum(buf,bytes);
			// The header must go first, then the raw bytes, and only then is the ack read.
			sendObject(fl);

			// send data
			os.write(buf,0,bytes);

			// get ack from device
			recvObject(recvfl);
			// Checked before the general ack test so an allocation failure gets its own message.
			if (recvfl.proc ==  EMALLOC)
				throw new Exception("Out of Memory\n");
			if (recvfl.proc != KFLASH_ACK) 
				throw new Exception("No Ack from device\n");

			// increment data pointer
			ptr += bytes;

			// tell device to burn memory
			if (Algorithm == ALG_SMALL) {
				// ptr is already advanced, so this fires after the 64th block of a sector or on
				// the short final block.
				if (((ptr % SECTORSIZE)==0) || finnished) {
					notesText.append("Burning"+"\n");
					sendFLcmd(KFLASH_BURNSECT,0);
					recvObject(recvfl);
					if (recvfl.proc != KFLASH_ACK) 
						throw new Exception("No Ack from device\n");
				}
			}

		} while(!finnished);

		// burn new flash image
		if (Algorithm != ALG_SMALL) {
			notesText.append("Burning: "+"\n");
			sendFLcmd(KFLASH_BURN,0);
			recvObject(recvfl);
			if (recvfl.proc != KFLASH_ACK) 
				throw new Exception("No Ack");
		}

		// Waits 2 s per whole sector, e.g. 3 sectors give 6 s; an image under 32 KiB waits none.
		for (int i=0;i<blocks;i++) {
			notesText.append("Burning block "+i+"\n");	
			Thread.sleep(2000);
		}

		// device will burn flash
		notesText.append("Rebooting"+"\n");

		notesText.append("Finished"+"\n");
		// No reply is read for this last command.
		sendFLcmd(KFLASH_NOP1,0);

	}

	void uploadBtn_actionPerformed(ActionEvent e) {
		try {
			// Stops a second upload from starting while one is running.
			if (state == 1) return;
			state = 1;
			thread = new Thread(this);
			thread.start();
		}
		catch (Exception ex) {
			notesText.append(ex.getMessage());
		}
	}

	void rebootBtn_actionPerformed(ActionEvent e) {
		try {
			// Opens its own connection and replaces skt, os and is; no reply is read.
			skt = new Socket(ipText.getText(),4243);
			os = new DataOutputStream(skt.getOutputStream());
			is = new DataInputStream(skt.getInputStream());
			sendFLcmd(KFLASH_REBOOT,0);
			skt.close();
		}
		catch (Exception ex) {
			System.out.println(ex.toString());
		}
	}

}
