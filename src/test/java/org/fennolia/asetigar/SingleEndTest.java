package org.fennolia.asetigar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import net.sf.samtools.SAMFileReader;
import net.sf.samtools.SAMRecord;

import org.junit.BeforeClass;

/**
 * One run of the program on example/single.sam, as a user runs it.
 */
public class SingleEndTest {
	private static Map<String, SAMRecord> written = new HashMap<String, SAMRecord>();

	@BeforeClass
	public static void run() throws Exception {
		Test.main(new String[] {"example/transcripts.fa", "example/single.sam", "target/single"});
		SAMFileReader reader = new SAMFileReader(new File("target/single.opt.bam"));
		for(SAMRecord record : reader) {
			assertEquals("one record per read", null, written.put(record.getReadName(), record));
		}
		reader.close();
	}

	@org.junit.Test
	public void everyMappedReadIsWrittenOnce() {
		for(String name : new String[] {"r01", "r02", "r03", "r04", "r05", "r06", "r07", "r09", "r10"}) {
			assertTrue(name, written.containsKey(name));
		}
	}

	@org.junit.Test
	public void sharedReadGoesToTheTranscriptWithItsOwnReads() {
		//r06 (read 5) aligns equally well to tx2 (slot 0) and tx1 (slot 1); only tx1 has other reads
		assertTrue(MapInfo.getFrac(5, 1) > 0.999);
		assertEquals("tx1", written.get("r06").getReferenceName());
	}

	@org.junit.Test
	public void readGoesToItsCleanAlignment() {
		//r07 (read 6) is clean on tx3 (slot 0) and has mismatches on tx1 (slot 1)
		assertTrue(MapInfo.getFrac(6, 0) > 0.999);
		assertEquals("tx3", written.get("r07").getReferenceName());
	}
}
