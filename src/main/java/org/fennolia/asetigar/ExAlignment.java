package org.fennolia.asetigar;

import net.sf.samtools.CigarElement;
import net.sf.samtools.CigarOperator;
import net.sf.samtools.SAMRecord;

/**
 * One alignment expanded column by column from its CIGAR against its transcript. M, = and X
 * columns have state 'M', I columns have '-' as reference base and state 'I', D and N columns
 * have '-' as read base and quality and state 'D'.
 */
public class ExAlignment {
	private static String refString = "";
	private static String readSeq = "";
	private static String readQual = "";
	private static String readState = "";

	/**
	 * readString and readQualString replace the record's own, which may be "*". Qualities that
	 * do not cover the read ("*", or "" when nothing was cached) count as the lowest quality.
	 */
	public static void newExAlignment(SAMRecord samRecord, String readString, String readQualString) {
		char[] ref = RefTranscript.getSeq(RefTranscript.getIndex(samRecord.getReferenceName()));
		boolean noQual = readQualString.length() != readString.length();
		StringBuilder refBuffer = new StringBuilder();
		StringBuilder readBuffer = new StringBuilder();
		StringBuilder qualBuffer = new StringBuilder();
		StringBuilder stateBuffer = new StringBuilder();
		int refPos = samRecord.getAlignmentStart() - 1;
		int readPos = 0;
		for(CigarElement element : samRecord.getCigar().getCigarElements()) {
			CigarOperator op = element.getOperator();
			if(!op.consumesReadBases() && !op.consumesReferenceBases()) {
				continue; //padding and hard clips have no column
			}
			for(int i = 0; i < element.getLength(); i++) {
				refBuffer.append(op.consumesReferenceBases() ? ref[refPos++] : '-');
				if(op.consumesReadBases()) {
					readBuffer.append(readString.charAt(readPos));
					qualBuffer.append(noQual ? '!' : readQualString.charAt(readPos));
					stateBuffer.append(op.consumesReferenceBases() ? 'M' : 'I');
					readPos++;
				} else {
					readBuffer.append('-');
					qualBuffer.append('-');
					stateBuffer.append('D');
				}
			}
		}
		refString = refBuffer.toString();
		readSeq = readBuffer.toString();
		readQual = qualBuffer.toString();
		readState = stateBuffer.toString();
	}

	public static String getRefString() {
		return refString;
	}

	public static String getReadSeq() {
		return readSeq;
	}

	public static String getReadQual() {
		return readQual;
	}

	public static String getReadState() {
		return readState;
	}
}
