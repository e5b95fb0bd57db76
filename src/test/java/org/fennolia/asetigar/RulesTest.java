/*
 * Checks the pieces the passes rely on by calling them directly on hand-made records and files,
 * not through a full run. The fragment test assumes QualSubst's shared counts start empty, and the
 * CIGAR test replaces the transcripts RefTranscript holds.
 */
package org.fennolia.asetigar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;

import net.sf.samtools.SAMFileHeader;
import net.sf.samtools.SAMRecord;
import net.sf.samtools.SAMSequenceRecord;

import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * The rules that the passes rest on: pairing, mate suffixes, the CIGAR expansion, the
 * fragment-length model and the memory line of the summary.
 */
public class RulesTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Builds records against a header with tx1 and tx2, each 300 long; a null ref gives an
	 * unmapped record with no position, otherwise a 40M alignment at start on the given strand.
	 */
	private static SAMRecord record(String name, String ref, int start, boolean rev) {
		SAMFileHeader header = new SAMFileHeader();
		header.addSequence(new SAMSequenceRecord("tx1", 300));
		header.addSequence(new SAMSequenceRecord("tx2", 300));
		SAMRecord record = new SAMRecord(header);
		record.setReadName(name);
		if(ref == null) {
			record.setReadUnmappedFlag(true);
		} else {
			record.setReferenceName(ref);
			record.setAlignmentStart(start);
			record.setCigarString("40M");
			record.setReadNegativeStrandFlag(rev);
		}
		return record;
	}

	@org.junit.Test
	public void concordantPairsShareReferenceWithForwardSegmentFirst() {
		// Forward at 100 with reverse at 250 on one transcript is concordant in either record
		// order; a forward start after the reverse start, two forward mates, two transcripts or an
		// unmapped mate are not.
		assertTrue(ParseSam.isMapped(record("p", "tx1", 100, false), record("p", "tx1", 250, true)));
		assertTrue(ParseSam.isMapped(record("p", "tx1", 250, true), record("p", "tx1", 100, false)));
		assertFalse(ParseSam.isMapped(record("p", "tx1", 300, false), record("p", "tx1", 250, true)));
		assertFalse(ParseSam.isMapped(record("p", "tx1", 100, false), record("p", "tx1", 250, false)));
		assertFalse(ParseSam.isMapped(record("p", "tx1", 100, false), record("p", "tx2", 250, true)));
		assertFalse(ParseSam.isMapped(record("p", "tx1", 100, false), record("p", null, 0, true)));
		assertTrue(ParseSam.isUnmapped(record("p", null, 0, false), record("p", null, 0, false)));
		assertFalse(ParseSam.isUnmapped(record("p", null, 0, false), record("p", "tx1", 100, false)));
	}

	@org.junit.Test
	public void mateSuffixDecidesSegmentBeforeFlag() {
		// Only a '/' or '_' before the mate digit is stripped, so read72 keeps its 2; a /2 suffix
		// outranks the first-of-pair flag, which decides once the suffix is gone.
		assertEquals("read7", ParseSam.trimReadName("read7/1"));
		assertEquals("read7", ParseSam.trimReadName("read7_2"));
		assertEquals("read72", ParseSam.trimReadName("read72"));
		SAMRecord second = record("read7/2", null, 0, false);
		second.setReadPairedFlag(true);
		second.setFirstOfPairFlag(true);
		assertFalse(ParseSam.isFirst(second));
		second.setReadName("read7");
		assertTrue(ParseSam.isFirst(second));
		second.setFirstOfPairFlag(false);
		assertFalse(ParseSam.isFirst(second));
	}

	@org.junit.Test
	public void cigarExpandsToColumnsWithInsertionsAndDeletions() throws Exception {
		File fasta = folder.newFile("tx.fa");
		FileWriter writer = new FileWriter(fasta);
		// tx1 loads as index 1 and as ACGTACGTACGT, upper-cased and joined across lines. Start 2
		// begins at ref[1]: 2M gives CG, 1I sets T against '-', 2M gives TA, 2D sets CG against
		// '-', and 1M pairs G with T.
		writer.write(">tx2 other\nTTTT\n>tx1 first one\nacgtac\nGTACGT\n");
		writer.close();
		RefTranscript.loadFasta(fasta.getPath());
		assertEquals(-1, RefTranscript.getIndex("tx9"));
		SAMRecord record = record("r", "tx1", 2, false);
		record.setCigarString("2M1I2M2D1M");
		ExAlignment.newExAlignment(record, "CGTTAG", "ABCDEF");
		assertEquals("CG-TACGT", ExAlignment.getRefString());
		assertEquals("CGTTA--G", ExAlignment.getReadSeq());
		assertEquals("ABCDE--F", ExAlignment.getReadQual());
		assertEquals("MMIMMDDM", ExAlignment.getReadState());
		// "*" is one character against six bases, so each read column gets '!'.
		ExAlignment.newExAlignment(record, "CGTTAG", "*");
		assertEquals("!!!!!--!", ExAlignment.getReadQual());
	}

	@org.junit.Test
	public void fragProbHasFloorAndCountsOnlyLengthsWithinTranscript() {
		double floor = ParseSam.MIN_FRAG_DIST_PROB;
		assertEquals(floor, QualSubst.getFragProb(100, 1000), 0.0);
		// With 3 at 100 and 1 at 150, lengths up to 1000 give 3/4 and up to 120 give 3/3; 150
		// beyond 120 and the uncounted 120 fall to the floor. Another 4 at 100 clears the cached
		// sums, giving 7/8.
		QualSubst.addFrag(100, 3.0);
		QualSubst.addFrag(150, 1.0);
		assertEquals(0.75, QualSubst.getFragProb(100, 1000), 1e-12);
		assertEquals(1.0, QualSubst.getFragProb(100, 120), 1e-12);
		assertEquals(floor, QualSubst.getFragProb(150, 120), 0.0);
		assertEquals(floor, QualSubst.getFragProb(120, 1000), 0.0);
		assertEquals(floor, QualSubst.getFragProb(ParseSam.MAX_TX_LEN + 1, Integer.MAX_VALUE), 0.0);
		QualSubst.addFrag(100, 4.0);
		assertEquals(0.875, QualSubst.getFragProb(100, 1000), 1e-12);
	}

	@org.junit.Test
	public void memoryInfoGivesEachUnitOnce() {
		assertTrue(ParseSam.getMemoryInfo(), ParseSam.getMemoryInfo().matches(
				"total memory =[\\d,]+KB used memory =[\\d,]+KB \\([\\d.,]+%\\) available memory =[\\d,]+KB"));
	}
}
