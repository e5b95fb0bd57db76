package org.fennolia.asetigar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.samtools.SAMFileReader;
import net.sf.samtools.SAMRecord;

import org.junit.BeforeClass;

/**
 * One run of the program on example/paired.sam with --paired, as a user runs it.
 */
public class PairedEndTest {
	private static Map<String, List<SAMRecord>> written = new HashMap<String, List<SAMRecord>>();

	@BeforeClass
	public static void run() throws Exception {
		Test.main(new String[] {"--paired", "example/transcripts.fa", "example/paired.sam", "target/paired"});
		SAMFileReader reader = new SAMFileReader(new File("target/paired.opt.bam"));
		for(SAMRecord record : reader) {
			if(!written.containsKey(record.getReadName())) {
				written.put(record.getReadName(), new ArrayList<SAMRecord>());
			}
			written.get(record.getReadName()).add(record);
		}
		reader.close();
	}

	@org.junit.Test
	public void everyMappedPairIsWrittenAsTwoMates() {
		for(String name : new String[] {"p01", "p02", "p03", "p04", "p05", "p07", "p08"}) {
			List<SAMRecord> pair = written.get(name);
			assertEquals(name, 2, pair.size());
			for(int i = 0; i < 2; i++) {
				SAMRecord mate = pair.get(1 - i);
				assertEquals(name, mate.getReferenceName(), pair.get(i).getMateReferenceName());
				assertEquals(name, mate.getAlignmentStart(), pair.get(i).getMateAlignmentStart());
			}
		}
		assertFalse(written.containsKey("p06"));
		assertFalse(written.containsKey("p09"));
	}

	@org.junit.Test
	public void unmappedPairHasNoSlot() {
		//p06 (pair 7) shares its offset with p07, whose slots overwrite its noise slot
		assertEquals(0, MapInfo.getNum(7));
		assertEquals(2, MapInfo.getNum(8));
	}

	@org.junit.Test
	public void sharedPairGoesToTheTranscriptWithItsOwnPairs() {
		//p05 (pair 4) aligns equally well to tx2 (slot 0) and tx1 (slot 1); only tx1 has other pairs
		assertTrue(MapInfo.getFrac(4, 1) > 0.999);
		assertEquals("tx1", written.get("p05").get(0).getReferenceName());
	}

	@org.junit.Test
	public void pairGoesToItsCleanAlignment() {
		//p07 (pair 8, the file's last) is clean on tx3 (slot 0) and has mismatches on tx1 (slot 1)
		assertTrue(MapInfo.getFrac(8, 0) > 0.999);
		assertEquals("tx3", written.get("p07").get(0).getReferenceName());
	}
}
