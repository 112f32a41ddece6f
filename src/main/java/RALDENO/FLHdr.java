/*
 * Plain record of eight int fields forming one packet header.
 */
package RALDENO;

class FLHdr {
	int pkt;
	int size;
	int id;
	int reserved;
	int proc;
	int address;
	int len;
	int checksum;
}
