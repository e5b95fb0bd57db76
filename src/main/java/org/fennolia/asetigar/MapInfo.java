package org.fennolia.asetigar;

/**
 * Per read and per slot (one alignment, or one alignment pair, of a read) arrays that ParseSam
 * fills. A read's slots start at the offset given by setReadMapFrom and run to the next read's
 * offset, or to mapNum for the last read; a slot past mapNum is not stored.
 */
public class MapInfo {
	public static int[] ref_read_num;
	public static int[] ref_read_index;
	public static int[] ref2read;
	private static int readNum = 0;
	private static int mapNum = 0;
	//largest number of slots of a single read
	private static int maxIndex = 0;
	private static int[] mapFrom = new int[0];
	private static double[] noiseProb = new double[0];
	private static int[] ref = new int[0];
	private static double[] matchProb = new double[0];
	private static double[] frac = new double[0];

	public static void newMapInfo(int readNum, int mapNum) {
		MapInfo.readNum = readNum;
		MapInfo.mapNum = mapNum;
		mapFrom = new int[readNum];
		noiseProb = new double[readNum];
		ref = new int[mapNum];
		matchProb = new double[mapNum];
		frac = new double[mapNum];
		ref_read_num = new int[RefTranscript.getNum()];
		ref_read_index = new int[RefTranscript.getNum()];
		ref2read = new int[mapNum];
	}

	public static void setReadMapFrom(int read, int offset) {
		mapFrom[read] = offset;
	}

	public static int getNum(int read) {
		return (read + 1 < readNum ? mapFrom[read + 1] : mapNum) - mapFrom[read];
	}

	public static int getReadNum() {
		return readNum;
	}

	public static void setMAXINDEX(int maxIndex) {
		MapInfo.maxIndex = maxIndex;
	}

	public static void addMapInfo(int read, int slot, int refIndex) {
		if(mapFrom[read] + slot < mapNum) {
			ref[mapFrom[read] + slot] = refIndex;
		}
	}

	public static int getRef(int read, int slot) {
		return ref[mapFrom[read] + slot];
	}

	public static void setNoiseProb(int read, double log_prob) {
		noiseProb[read] = log_prob;
	}

	public static void setMatchProb(int read, int slot, double log_prob) {
		matchProb[mapFrom[read] + slot] = log_prob;
	}

	public static double getFrac(int read, int slot) {
		return frac[mapFrom[read] + slot];
	}

	public static void initFrac(int read) {
		int num = getNum(read);
		for(int y = 0; y < num; y++) {
			frac[mapFrom[read] + y] = 1.0 / num;
		}
	}

	/**
	 * EM over an abundance for every transcript and one noise share (the last entry of theta).
	 * A slot on a transcript gets the read's share of that transcript; a slot whose reference is
	 * -1 gets the read's noise share.
	 */
	public static void calcFrac() {
		int refNum = RefTranscript.getNum();
		double[] theta = new double[refNum + 1];
		for(int x = 0; x < readNum; x++) {
			initFrac(x);
		}
		int round = 0;
		boolean moved = true;
		while(moved && round < 1000) {
			round++;
			//M step
			double[] next = new double[refNum + 1];
			for(int x = 0; x < readNum; x++) {
				double noise = 1.0;
				int num = getNum(x);
				for(int y = 0; y < num; y++) {
					if(getRef(x, y) >= 0) {
						next[getRef(x, y)] += getFrac(x, y);
						noise -= getFrac(x, y);
					}
				}
				next[refNum] += noise;
			}
			moved = false;
			for(int t = 0; t <= refNum; t++) {
				next[t] = Math.max(0.0, next[t] / readNum);
				moved = moved || Math.abs(next[t] - theta[t]) > 1e-6;
			}
			theta = next;
			//E step, in log space: the read's largest term is subtracted before exp
			for(int x = 0; x < readNum; x++) {
				int from = mapFrom[x];
				int num = getNum(x);
				double noiseTerm = Math.log(theta[refNum]) + noiseProb[x];
				double max = noiseTerm;
				for(int y = 0; y < num; y++) {
					frac[from + y] = ref[from + y] < 0 ? noiseTerm : Math.log(theta[ref[from + y]]) + matchProb[from + y];
					max = Math.max(max, frac[from + y]);
				}
				double sum = Math.exp(noiseTerm - max);
				for(int y = 0; y < num; y++) {
					frac[from + y] = Math.exp(frac[from + y] - max);
					sum += ref[from + y] < 0 ? 0.0 : frac[from + y];
				}
				for(int y = 0; y < num; y++) {
					frac[from + y] /= sum;
				}
			}
		}
		System.out.println("EM rounds: " + round);
	}
}
