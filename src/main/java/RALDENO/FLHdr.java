package RALDENO;

class FLHdr {
	int pkt;
	int size;
	int id;
	int reserved;
	int proc;
	/**
	 * Eight 4-byte ints sent field by field, 32 bytes, matching HDRSIZE.
	 */
	int address;
	int len;
	int checksum;
}
