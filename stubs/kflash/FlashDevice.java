// Stand-in for the firmware device that MainFrame uploads to. It speaks the
// KFLASH packets on TCP port 4243, holds the written image in memory and
// writes it to its flash file on BURN and BURNSECT.
// Usage: FlashDevice [flash file, default flash.bin] [memory bytes, default 4 MiB]
package kflash;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public class FlashDevice extends Thread {
	ServerSocket server;
	String flash;
	byte mem[];
	// address of the image's first byte, and how many bytes it holds
	int base = -1, top = 0;

	public FlashDevice(ServerSocket server, String flash, int memsize) {
		this.server = server;
		this.flash = flash;
		mem = new byte[memsize];
	}

	// Serve each connection on its own thread, until the server socket is closed
	public void run() {
		try {
			while (true) {
				Socket skt = server.accept();
				new Thread(() -> serve(skt)).start();
			}
		}
		catch (IOException e) {
		}
	}

	// Read headers of eight ints and answer each with the header, its proc set to the answer
	void serve(Socket skt) {
		try {
			DataInputStream is = new DataInputStream(skt.getInputStream());
			DataOutputStream os = new DataOutputStream(skt.getOutputStream());
			int hdr[] = new int[8];
			while (true) {
				for (int i=0;i<8;i++)
					hdr[i] = is.readInt();
				int ans = command(hdr[4], hdr[5], hdr[6], hdr[7], is);
				if (hdr[4] == 6)
					System.out.println("REBOOT: device reboots");
				else
					System.out.println("cmd " + hdr[4] + " address " + hdr[5] + " len " + hdr[6] + " answer " + ans);
				// NOP1 and REBOOT get no answer
				if (ans == 0) continue;
				hdr[4] = ans;
				for (int i=0;i<8;i++)
					os.writeInt(hdr[i]);
			}
		}
		catch (IOException e) {
		}
	}

	synchronized int command(int proc, int address, int len, int checksum, DataInputStream is) throws IOException {
		switch (proc) {
		case 1: // INIT starts a new image
			base = -1;
			top = 0;
			return 100;
		case 7: // MALLOC
			return len > mem.length ? -2 : 100;
		case 2: // WRITE, its checksum the unsigned sum of its bytes
			byte data[] = new byte[len];
			is.readFully(data);
			int sum = 0;
			for (int i=0;i<len;i++)
				sum += data[i] & 0xff;
			if (sum != checksum) return -1;
			if (base < 0) base = address;
			int off = address - base;
			if (off < 0 || off + len > mem.length) return -2;
			System.arraycopy(data, 0, mem, off, len);
			top = Math.max(top, off + len);
			return 100;
		case 3: // BURN
		case 13: // BURNSECT
			FileOutputStream fos = new FileOutputStream(flash);
			fos.write(mem, 0, top);
			fos.close();
			return 100;
		case 11: // INITSECT
			return 100;
		case 5: // NOP1
		case 6: // REBOOT
			return 0;
		}
		return -1;
	}

	public static void main(String args[]) throws IOException {
		String flash = args.length > 0 ? args[0] : "flash.bin";
		int memsize = args.length > 1 ? Integer.parseInt(args[1]) : 4 << 20;
		new FlashDevice(new ServerSocket(4243), flash, memsize).start();
		System.out.println("Device listening on port 4243, flash file " + flash);
	}
}
