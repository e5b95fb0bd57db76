package org.fennolia.asetigar;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The transcripts of a FASTA file. A name is the first word after '>', and its sequence may
 * span several lines; bases are kept in upper case.
 */
public class RefTranscript {
	private static Map<String, Integer> nameIndex = new HashMap<String, Integer>();
	private static char[][] seqs = new char[0][];

	public static void loadFasta(String fileName) throws IOException {
		List<StringBuilder> builders = new ArrayList<StringBuilder>();
		nameIndex.clear();
		BufferedReader reader = new BufferedReader(new FileReader(fileName));
		try {
			String line;
			while((line = reader.readLine()) != null) {
				if(line.startsWith(">")) {
					nameIndex.put(line.substring(1).trim().split("\\s+")[0], builders.size());
					builders.add(new StringBuilder());
				} else if(!builders.isEmpty()) {
					builders.get(builders.size() - 1).append(line.trim().toUpperCase());
				}
			}
		} finally {
			reader.close();
		}
		seqs = new char[builders.size()][];
		for(int i = 0; i < seqs.length; i++) {
			seqs[i] = builders.get(i).toString().toCharArray();
		}
	}

	public static int getNum() {
		return seqs.length;
	}

	/**
	 * -1 for a name that was not loaded.
	 */
	public static int getIndex(String name) {
		Integer index = nameIndex.get(name);
		return index == null ? -1 : index;
	}

	public static char[] getSeq(int index) {
		return seqs[index];
	}
}
