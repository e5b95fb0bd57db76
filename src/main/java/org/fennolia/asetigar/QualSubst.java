package org.fennolia.asetigar;

/**
 * The models that initSam trains and calcSam asks: base substitution by quality, the shares of
 * match, insertion and deletion columns, strand counts, the base composition of unmapped reads,
 * and the fragment and read length histograms. Bases are A, C, G, T and other.
 */
public class QualSubst {
	public static double senseCount = 0.0;
	public static double revCount = 0.0;
	private static final String BASES = "ACGT";
	private static final String STATES = "MID";
	//[quality][reference base][read base]
	private static double[][][] substCount = new double[ParseSam.QUAL_SANGER_NUM][5][5];
	private static double[] stateCount = new double[STATES.length()];
	private static double[] noiseCount = new double[5];
	private static double[] fragCount = new double[ParseSam.MAX_TX_LEN + 1];
	//fragCumul[len] is the count of lengths up to len; null until asked after a change
	private static double[] fragCumul = null;
	private static double fragTotal = 0.0;
	private static double fragLenTotal = 0.0;
	private static double[] readCount = new double[ParseSam.MAX_TX_LEN + 1];

	private static int base(char c) {
		int index = BASES.indexOf(Character.toUpperCase(c));
		return index < 0 ? BASES.length() : index;
	}

	private static int qualBin(char c) {
		return Math.min(Math.max(c - 33, 0), ParseSam.QUAL_SANGER_NUM - 1);
	}

	private static double sum(double[] counts) {
		double total = 0.0;
		for(double count : counts) {
			total += count;
		}
		return total;
	}

	public static void addCount(String ref, String read, double frac, String qual, String state) {
		for(int i = 0; i < state.length(); i++) {
			stateCount[STATES.indexOf(state.charAt(i))] += frac;
			if(state.charAt(i) == 'M') {
				substCount[qualBin(qual.charAt(i))][base(ref.charAt(i))][base(read.charAt(i))] += frac;
			}
		}
	}

	/**
	 * Natural log of the probability of the alignment, with a pseudocount of 1 on every count.
	 */
	public static double calc_match_prob(String ref, String read, String qual, String state) {
		double stateTotal = sum(stateCount) + stateCount.length;
		double log_prob = 0.0;
		for(int i = 0; i < state.length(); i++) {
			int s = STATES.indexOf(state.charAt(i));
			log_prob += Math.log((stateCount[s] + 1.0) / stateTotal);
			if(state.charAt(i) == 'M') {
				double[] counts = substCount[qualBin(qual.charAt(i))][base(ref.charAt(i))];
				log_prob += Math.log((counts[base(read.charAt(i))] + 1.0) / (sum(counts) + counts.length));
			}
		}
		return log_prob;
	}

	public static void addCountNoise(String seq, double frac) {
		for(int i = 0; i < seq.length() && !seq.equals("*"); i++) {
			noiseCount[base(seq.charAt(i))] += frac;
		}
	}

	/**
	 * Natural log of the probability of a noise read of length len. Positions that seq does not
	 * hold count ln(1/4).
	 */
	public static double calc_match_prob(String seq, int len) {
		double total = sum(noiseCount) + noiseCount.length;
		double log_prob = 0.0;
		for(int i = 0; i < len; i++) {
			if(i < seq.length() && !seq.equals("*")) {
				log_prob += Math.log((noiseCount[base(seq.charAt(i))] + 1.0) / total);
			} else {
				log_prob += Math.log(0.25);
			}
		}
		return log_prob;
	}

	public static void addFrag(int len, double frac) {
		if(len >= 0 && len <= ParseSam.MAX_TX_LEN) {
			fragCount[len] += frac;
			fragTotal += frac;
			fragLenTotal += frac * len;
			fragCumul = null;
		}
	}

	public static double getFragMean() {
		return fragTotal == 0.0 ? 0.0 : fragLenTotal / fragTotal;
	}

	/**
	 * The share of fragLen among the counted lengths no longer than txLen, never below
	 * ParseSam.MIN_FRAG_DIST_PROB.
	 */
	public static double getFragProb(int fragLen, int txLen) {
		if(fragCumul == null) {
			fragCumul = new double[fragCount.length];
			double total = 0.0;
			for(int len = 0; len < fragCount.length; len++) {
				total += fragCount[len];
				fragCumul[len] = total;
			}
		}
		int maxLen = Math.min(txLen, ParseSam.MAX_TX_LEN);
		if(fragLen < 0 || fragLen > maxLen || fragCount[fragLen] == 0.0) {
			return ParseSam.MIN_FRAG_DIST_PROB;
		}
		return Math.max(fragCount[fragLen] / fragCumul[maxLen], ParseSam.MIN_FRAG_DIST_PROB);
	}

	public static void addRead(int len, double frac) {
		if(len >= 0 && len <= ParseSam.MAX_TX_LEN) {
			readCount[len] += frac;
		}
	}

	public static double getSenseCount() {
		return senseCount;
	}

	public static double getRevCount() {
		return revCount;
	}
}
