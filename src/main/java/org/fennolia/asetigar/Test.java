/*
 * Parses the command line into two flags and three paths, then runs the stages in a fixed order.
 * Transcripts load first because MapInfo sizes its per-transcript arrays by RefTranscript.getNum()
 * and ExAlignment reads transcript sequences by index. MapInfo.calcFrac works on the slots and log
 * probabilities that the ParseSam passes store in MapInfo, so it follows calcSam and precedes the
 * BAM output.
 */
package org.fennolia.asetigar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The start: reads the arguments, loads the transcripts and runs ParseSam's passes, the
 * estimation of the fractions and the output of &lt;output prefix&gt;.opt.bam.
 */
public class Test {
	public static String nameSamFile;
	public static String outputFile;
	private static boolean paired = false;
	private static boolean polyA = false;
	private static final String USAGE = "usage: java -jar scientific-computing.jar [--paired] [--polyA] "
			+ "<transcripts.fasta> <alignments.sam|bam> <output prefix>";

	public static boolean isPaired() {
		return paired;
	}

	public static boolean isPolyA() {
		return polyA;
	}

	public static void main(String[] args) throws IOException {
		List<String> files = new ArrayList<String>();
		for(String arg : args) {
			if(arg.equals("--paired")) {
				paired = true;
			} else if(arg.equals("--polyA")) {
				polyA = true;
			} else if(arg.startsWith("-")) {
				files.clear(); //an unknown option gives the usage line
				break;
			} else {
				files.add(arg);
			}
		}
		// Any count of paths other than three ends with status 1 before a file is read, including
		// the empty list an unknown option leaves; flags may stand anywhere among the paths.
		if(files.size() != 3) {
			System.err.println(USAGE);
			System.exit(1);
		}
		RefTranscript.loadFasta(files.get(0));
		nameSamFile = files.get(1);
		outputFile = files.get(2);
		ParseSam.previewSamFile();
		ParseSam.initSam();
		ParseSam.calcSam();
		MapInfo.calcFrac();
		ParseSam.outputBamFile();
		System.out.println((paired ? "total read pairs: " : "total reads: ") + ParseSam.getTotalReadsNum());
		System.out.println("unmapped: " + ParseSam.getUnmappedReadsNum());
		if(paired) {
			System.out.println("concordant pairs: " + ParseSam.getConcordantReadsNum());
		}
		System.out.println(ParseSam.getMemoryInfo());
		System.out.println("written: " + outputFile + ".opt.bam");
	}
}
