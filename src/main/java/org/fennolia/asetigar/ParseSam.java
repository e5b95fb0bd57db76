/*
 * Turns a SAM/BAM file, whose records for one read sit next to each other, into per-read alignment
 * slots and probabilities, rereading the file in each pass. previewSamFile fills the static
 * counters. initSam sizes MapInfo from those counters, adds each read's slots, trains QualSubst
 * and builds the transcript-to-read index. calcSam scores every slot with the trained model, and
 * outputBamFile writes one slot per read, drawn by MapInfo fractions. Every pass skips clipped
 * records and flag values from 2048 up. In paired mode each pass gathers a name's first and second
 * segments and handles them when the next name or the end of the file arrives.
 */
package org.fennolia.asetigar;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.sf.samtools.BAMFileWriter;
import net.sf.samtools.SAMFileHeader;
import net.sf.samtools.SAMFileReader;
import net.sf.samtools.SAMRecord;
import net.sf.samtools.SAMRecordIterator;

public class ParseSam {
	/**
	 * Number of reads found by previewSamFile, taken from read_count at the end of that pass.
	 */
	private static int totalReadsNum = 0;
	/**
	 * Single-end: names whose first kept record is unmapped. Paired: copied from unmappedPairsNum
	 * at the end of previewSamFile.
	 */
	private static int unmappedReadsNum = 0;	
	/**
	 * Kept records (no clipping, flags below 2048) counted by previewSamFile. initSam and calcSam
	 * divide by it to print progress in 10% steps, so previewSamFile has to run before them.
	 */
	public static int samRecordsCount = 0;
	/**
	 * Reads (single-end names or paired groups) counted by previewSamFile. initSam passes it with
	 * map_count to MapInfo.newMapInfo. initSam declares locals with these two names that hide the
	 * statics, and calcSam hides read_count the same way.
	 */
	public static int read_count = 0;
	/**
	 * Single-end: every kept record. Paired: each concordant combination plus each mapped segment
	 * without a concordant mate, the same cases in which handlePairedRecords advances its count.
	 */
	public static int map_count = 0;
	public static final int QUAL_SANGER_NUM = 42;
	public static final int MAX_TX_LEN = 200000;
	/**
	 * Floor probability charged once per segment that no concordant mate explains. Its log is
	 * about -12.21, so a pair's noise term starts from about -24.41.
	 */
	public static final double MIN_FRAG_DIST_PROB = 5e-06;
	/**
	 * An alignment trains QualSubst only if its mapping quality equals one of these values
	 * exactly, and for a pair both mates must share the same one. So 59 or 254 never train, and
	 * neither does a 60/255 pair.
	 */
	public static final int MAX_MAPQ1 = 60;
	public static final int MAX_MAPQ2 = 255;
	/**
	 * Incremented by previewPairedRecords once for every first/second combination in which both
	 * segments are unmapped. For example, two unmapped first records and one unmapped second add
	 * two.
	 */
	private static int unmappedPairsNum = 0;
	/**
	 * Paired groups with at least one concordant first/second combination, counted once per group
	 * by previewPairedRecords.
	 */
	private static int concordantReadsNum = 0;
	
	/**
	 * Handle all the mapped records for the same pair. Pair records
	 * are stored for later processing when the first record in the next
	 * pair is encountered. The current then become the next. 
	 */
	public static int handlePairedRecords(int read_count,
										   int map_count,
										   List<SAMRecord> f_mapped,
										   List<SAMRecord> s_mapped, 
										   String readString1,
										   String readQual1,
										   String readString2,
										   String readQual2) {
		
		// Slot index within this read. It advances for every slot added, including both-unmapped
		// combinations, while map_count advances only for slots that carry a reference.
		int ref_count = 0;
		double frac;
		int tmp_len;
		int f_size = f_mapped.size();
		int s_size = s_mapped.size();				
		// Marks where this read's slots begin in the running alignment count before any slot is
		// added.
		MapInfo.setReadMapFrom(read_count, map_count);
		// If either segment list is empty, the group adds no slots and map_count comes back
		// unchanged.
		if(f_size > 0 && s_size > 0) {	
			for(int i = 0; i < f_size; i++) {
				int tmp_flag = 0;
				SAMRecord f_record = f_mapped.get(i); 
				for(int j = 0; j < s_size; j++) {
					SAMRecord s_record = s_mapped.get(j);					
					// Both segments unmapped: the combination becomes a slot with reference -1,
					// and the first segment's sequence is counted towards the noise model.
					if(isUnmapped(f_record, s_record)) {
						tmp_flag = 1;
						QualSubst.addCountNoise(f_record.getReadString(), 1.0); 
						addPairedMapInfo(read_count, ref_count, -1, -1, f_record, s_record);	
						ref_count++;
					} else if(isMapped(f_record, s_record)) {
						// Concordant combination: the slot records the first segment's reference
						// index, because addPairedMapInfo prefers the first index when it is not
						// -1.
						tmp_flag = 1;
						addPairedMapInfo(read_count, ref_count, RefTranscript.getIndex(f_record.getReferenceName()), 
								RefTranscript.getIndex(s_record.getReferenceName()), f_record, s_record);
						// Secondary alignments still got their slot above, but only a primary pair
						// with matching top mapping quality feeds the strand, substitution and
						// fragment counts.
						boolean isSecondary_f = f_record.getNotPrimaryAlignmentFlag();
						boolean isSecondary_s = s_record.getNotPrimaryAlignmentFlag();
						frac = 1.0;
						//only primary pairs with the maximal mapping quality are counted
						int mapq_f = f_record.getMappingQuality();
						int mapq_s = s_record.getMappingQuality();
						if(!isSecondary_f && !isSecondary_s && 
								((mapq_f == MAX_MAPQ1 && mapq_s == MAX_MAPQ1) ||
								 (mapq_f == MAX_MAPQ2 && mapq_s == MAX_MAPQ2))) {
							// The fragment runs from the leftmost start to the end of the
							// reverse-strand mate, so that mate's length is used: the first's when
							// the first is reverse, otherwise the second's.
							int readLength = 0;
							if(f_record.getReadNegativeStrandFlag()) {
								QualSubst.revCount += frac;
								readLength = f_record.getReadLength();
							} else {
								QualSubst.senseCount += frac;
								readLength = s_record.getReadLength();
							}
							// Each mate is realigned against its reference through ExAlignment,
							// and the resulting reference, read, qualities and states are added to
							// the substitution counts with weight frac.
							ExAlignment.newExAlignment(f_record, f_record.getReadString(), f_record.getBaseQualityString());
							QualSubst.addCount(ExAlignment.getRefString(), ExAlignment.getReadSeq(), frac, 
							   ExAlignment.getReadQual(), ExAlignment.getReadState());
							ExAlignment.newExAlignment(s_record, s_record.getReadString(), s_record.getBaseQualityString());
							QualSubst.addCount(ExAlignment.getRefString(), ExAlignment.getReadSeq(), frac,
							   ExAlignment.getReadQual(), ExAlignment.getReadState());
							//fragment length
							tmp_len = Math.abs(f_record.getAlignmentStart() - s_record.getAlignmentStart()) + readLength;
							// Example for the length added: first forward starting at 100, second
							// reverse starting at 250 with 50 bases, gives |100 - 250| + 50 = 200.
							QualSubst.addFrag(tmp_len, frac);
						}
						ref_count++;
						map_count++;
					}
				}
				// A first segment that took part in any unmapped or concordant combination already
				// has its slots, and an unmapped one gets none. Any other mapped first segment
				// gets its own slot with no mate reference.
				if(f_record.getReadUnmappedFlag() || tmp_flag == 1) {
					continue; //handled earlier
				} else {
					//Unexpected
					addPairedMapInfo(read_count, ref_count, RefTranscript.getIndex(f_record.getReferenceName()), -1, f_record, null);	
					ref_count++;
					map_count++;
				}
			}
			// Second segments are checked only for whether any combination already covered them.
			// Scanning adds no slot; a slot is added only for a mapped second segment that matched
			// nothing.
			for(int j = 0; j < s_size; j++) {
				boolean tmp_flag = false;
				SAMRecord s_record = s_mapped.get(j);	
				for(int i = 0; i < f_size; i++) {
					SAMRecord f_record = f_mapped.get(i);
					if(isUnmapped(f_record, s_record)) {
						tmp_flag = true;
						break;
					} else if(isMapped(f_record, s_record)) {
						tmp_flag = true;
						continue;
					}
				}
				// A mapped second segment with no partner gets a slot whose reference comes from
				// the second index, since the first index passed is -1.
				if(s_record.getReadUnmappedFlag() || tmp_flag == true) {
					continue; //handled earlier
				} else {
					//Unexpected
					addPairedMapInfo(read_count, ref_count, -1, RefTranscript.getIndex(s_record.getReferenceName()), null, s_record);	
					ref_count++;
					map_count++;
				}
			}	
		}
		// The caller keeps the returned count running, so the next read's setReadMapFrom starts
		// after this read's slots.
		return map_count;
	}		
	
	/**
	 * Write to the BAM file one alignment of the pair, chosen at random
	 * according to the estimated fractions.
	 */
	public static int outputPairedRecords(int read_count,
										   int map_count,
										   List<SAMRecord> f_mapped,
										   List<SAMRecord> s_mapped,
										   BAMFileWriter bamFileWriter) {	
		int f_size = f_mapped.size();
		int s_size = s_mapped.size();	
		// Position in the read's MapInfo fractions. It advances, in loop order, for each
		// concordant combination and each lone mapped segment; both-unmapped combinations do not
		// move it.
		int ref_index = 0;
		//The range of value returned by Math.random() is 0 <= rand_val < 1.0
		double current_read_val = Math.random();
		// Roulette draw: fractions are summed in slot order, and the first slot whose running sum
		// exceeds the draw is written. With fractions 0.2, 0.5, 0.3 and draw 0.6, the sums are 0.2
		// then 0.7, so the second slot is written. If the fractions never sum above the draw,
		// nothing is written.
		double current_frac = 0.0;
		if(f_size > 0 && s_size > 0) {
			for(int i = 0; i < f_size; i++) {
				boolean tmp_flag = false;
				SAMRecord f_record = f_mapped.get(i);
				for(int j = 0; j < s_size; j++) {
					SAMRecord s_record = s_mapped.get(j);
					// Both mates unmapped: nothing is written and no fraction is consumed.
					if(isUnmapped(f_record, s_record)) {
						tmp_flag = true;
						continue;
					} else if(isMapped(f_record, s_record)) {
						tmp_flag = true;				
						current_frac += MapInfo.getFrac(read_count, ref_index);	
						if(current_frac > current_read_val) {
							// Each mate's mate fields are pointed at the other record, so the
							// written pair describes the chosen combination and not whatever mate
							// the aligner recorded.
							f_record.setMateReferenceIndex(s_record.getReferenceIndex());
							f_record.setMateReferenceName(s_record.getReferenceName());
							f_record.setMateAlignmentStart(s_record.getAlignmentStart());
							f_record.setMateNegativeStrandFlag(s_record.getReadNegativeStrandFlag());
							s_record.setMateReferenceIndex(f_record.getReferenceIndex());
							s_record.setMateReferenceName(f_record.getReferenceName());
							s_record.setMateAlignmentStart(f_record.getAlignmentStart());
							s_record.setMateNegativeStrandFlag(f_record.getReadNegativeStrandFlag());
							bamFileWriter.addAlignment(f_record);
							bamFileWriter.addAlignment(s_record);
							// Lifting the threshold above any reachable sum keeps later slots from
							// being written, while the loops still advance ref_index and
							// map_count.
							current_read_val = Integer.MAX_VALUE;
						}
						ref_index++;
						map_count++;
					}
				}
				// A first segment without a mapped or concordant partner is drawn on its own and
				// written with its mate-unmapped flag set.
				if(f_record.getReadUnmappedFlag() || tmp_flag == true) {
					continue; //handled earlier
				} else {
					//Unexpected
					current_frac += MapInfo.getFrac(read_count, ref_index);	
					if(current_frac > current_read_val) {
						f_record.setMateUnmappedFlag(true);
						bamFileWriter.addAlignment(f_record);
						current_read_val = Integer.MAX_VALUE;
					}
					ref_index++;
					map_count++;
				}
			}
			// Second segments that matched no first segment are drawn the same way, after all
			// first segments, continuing the same running sum.
			for(int j = 0; j < s_size; j++) {
				boolean tmp_flag = false;
				SAMRecord s_record = s_mapped.get(j);
				for(int i = 0; i < f_size; i++) {
					SAMRecord f_record = f_mapped.get(i);
					if(isUnmapped(f_record, s_record)) {
						tmp_flag = true;
						break; //handled earlier
					} else if(isMapped(f_record, s_record)) {
						tmp_flag = true;
						continue;
					}
				}
				if(s_record.getReadUnmappedFlag() || tmp_flag == true) {
					continue; //handled earlier
				} else {
					//Unexpected
					current_frac += MapInfo.getFrac(read_count, ref_index);	
					if(current_frac > current_read_val) {
						s_record.setMateUnmappedFlag(true);
						bamFileWriter.addAlignment(s_record);
						current_read_val = Integer.MAX_VALUE;
					}
					ref_index++;
					map_count++;
				}
			}	
		}
		return map_count;
	}	
	
	/**
	 * Analyze all the mapped records for the same pair. Pair records
	 * are stored for later processing when the first record in the next
	 * pair is encountered. The current then become the next. 
	 */
	public static int previewPairedRecords(int read_count,
			int map_count,
			List<SAMRecord> f_mapped,
			List<SAMRecord> s_mapped) {	
		// Counts, without storing anything, the same cases handlePairedRecords counts for a group.
		// map_count rises for each concordant combination and each lone mapped segment, and
		// both-unmapped combinations go to unmappedPairsNum instead.
		boolean isConcordant = false;
		int f_size = f_mapped.size();
		int s_size = s_mapped.size();				        
		if(f_size > 0 && s_size > 0) {
			for(int i = 0; i < f_size; i++) {
				int tmp_flag = 0;
				SAMRecord f_record = f_mapped.get(i); 
				for(int j = 0; j < s_size; j++) {
					SAMRecord s_record = s_mapped.get(j);					
					if(isUnmapped(f_record, s_record)) {
						tmp_flag = 1;
						unmappedPairsNum++;
					} else if(isMapped(f_record, s_record)) {
						tmp_flag = 1;
						isConcordant = true;
						map_count++;
					}
				}
				if(f_record.getReadUnmappedFlag() || tmp_flag == 1) {
					continue; //handled earlier
				} else {
					//Unexpected
					map_count++;
				}
			}
			
			// A second segment adds to map_count only if it is mapped and formed no concordant or
			// both-unmapped combination with any first segment.
			for(int j = 0; j < s_size; j++) {
				boolean tmp_flag = false;
				SAMRecord s_record = s_mapped.get(j);
				for(int i = 0; i < f_size; i++) {
					SAMRecord f_record = f_mapped.get(i);
					if(isUnmapped(f_record, s_record)) {
						tmp_flag = true;
						break;
					} else if(isMapped(f_record, s_record)) {
						tmp_flag = true;
						continue;
					}
				}
				if(s_record.getReadUnmappedFlag() || tmp_flag == true) {
					continue; //handled earlier
				} else {
					//Unexpected
					map_count++;
				}
			}	
		}
		// A group counts once as concordant, however many concordant combinations it has.
		if(isConcordant) {
			concordantReadsNum++;
		}
		return map_count;
	}	
		
	/**
	 * Writes one alignment per read to the output prefix plus .opt.bam, drawn at random by the
	 * read's MapInfo fractions. Reads are numbered from 0 in file order, as in initSam, so the
	 * fractions must already be stored under that numbering.
	 */
	public static void outputBamFile() {
		int tmp_read_count = 0;
		int tmp_map_count = 0;
		String readNamebefore = "";
		// Keys of segments already gathered for the current group. A repeated first or second
		// segment with the same reference, strand and start is kept only once.
		Set<String> f_map = new HashSet<String>();
		Set<String> s_map = new HashSet<String>();
		List<SAMRecord> f_mapped = new ArrayList<SAMRecord>();
		List<SAMRecord> s_mapped = new ArrayList<SAMRecord>();
		SAMRecord samRecord = null;
		boolean first = true;
		SAMFileReader sfr = new SAMFileReader(new File(Test.nameSamFile));
		SAMRecordIterator sri = sfr.iterator();		
		int ref_index = 0;
		String bamFile = Test.outputFile + ".opt.bam";
		BAMFileWriter bamFileWriter = new BAMFileWriter(new File(bamFile));
		SAMFileHeader samFileHeader = sfr.getFileHeader();
		//bam files need a header
		bamFileWriter.setHeader(samFileHeader);
		if(!Test.isPaired()) {
			// The draw is renewed and the sum reset whenever a new name starts, so each single-end
			// read gets exactly one independent draw.
			double current_read_val = 0.0;
			double current_frac = 0.0;
			while(sri.hasNext()) {
				samRecord = sri.next();
				String readName = samRecord.getReadName();
				String cigar = samRecord.getCigarString();
				int samflag = samRecord.getFlags();
				// Same filter as the other passes: CIGARs containing S or H and flag values of
				// 2048 or more are skipped, so read and slot numbering stays aligned with initSam.
				if(cigar.indexOf("S") < 0 && cigar.indexOf("H") < 0 && samflag < 2048) {
					//Not clipped, not a supplementary alignment
					if(!readName.equals(readNamebefore)) {
						ref_index = 0;
						tmp_read_count++;				
						readNamebefore = readName;
						//The range of value returned by Math.random() is 0 <= rand_val < 1.0
						current_read_val = Math.random();
						current_frac = 0.0;				
					}
					// tmp_read_count was advanced when the name started, so tmp_read_count-1 is
					// the read's 0-based index. The first read is looked up at index 0, with
					// ref_index 0, 1, ... for its successive records.
					current_frac += MapInfo.getFrac(tmp_read_count-1, ref_index);	
					if(current_frac > current_read_val) {
						bamFileWriter.addAlignment(samRecord);
						current_read_val = Integer.MAX_VALUE;
					}
					tmp_map_count++;
					ref_index++;
				}
			}
		}
		else if(Test.isPaired()) {
			while(sri.hasNext()) {
				samRecord = sri.next();
				String cigar = samRecord.getCigarString();
				int samflag = samRecord.getFlags();
				if(cigar.indexOf("S") < 0 && cigar.indexOf("H") < 0 && samflag < 2048) {
					//Not clipped, not a supplementary alignment
					String readName = samRecord.getReadName();
					// The /1, /2, _1 and _2 suffixes are dropped so both mates fall into one
					// group.
					readName = trimReadName(readName);					
					boolean isFirst = isFirst(samRecord);	
					boolean readNameExists = false;
					if(readName.equals(readNamebefore)) {
						readNameExists = true;
					} 
					boolean unmappedFlag = samRecord.getReadUnmappedFlag();
					String refName = samRecord.getReferenceName();
					// A mapped record naming a reference absent from the loaded transcripts stops
					// the program.
					if(!unmappedFlag) {
						int refNameIndex = RefTranscript.getIndex(refName);
						if(refNameIndex == -1) {
							System.out.println("Error: mapped reference name " + refName 
									 + " does not exist in the specified fasta file.");
							System.exit(0);
						}
					}					
					// Later records of the current group join the first- or second-segment list,
					// unless a record with the same key is already there.
					if(readNameExists) {		
						String key1 = createSamRecordKey(samRecord);
						if(isFirst) {						
							if(!f_map.contains(key1)) {
								f_map.add(key1);
								f_mapped.add(samRecord);
							}
						} else {
							if(!s_map.contains(key1)) {
								s_map.add(key1);
								s_mapped.add(samRecord);
							}
						}														
					} else {
						readNamebefore = readName;
						// The very first group has nothing before it to flush, so its first record
						// is only gathered.
						if(first == true) {
							first = false;	
							String key1 = createSamRecordKey(samRecord);
							if(isFirst) {						
								if(!f_map.contains(key1)) {
									f_map.add(key1);
									f_mapped.add(samRecord);
								}
							} else {
								if(!s_map.contains(key1)) {
									s_map.add(key1);
									s_mapped.add(samRecord);
								}
							}	
							continue;
						} else {
							// A new name ends the previous group: that group is drawn and written,
							// the collections are emptied, and the new record starts the next
							// group. The group index rises after the call, so groups are numbered
							// from 0.
							tmp_map_count = outputPairedRecords(tmp_read_count, tmp_map_count, 
									 f_mapped, s_mapped, bamFileWriter);
							clearMaps(f_map, s_map, f_mapped, s_mapped);
							String key1 = createSamRecordKey(samRecord);
							if(isFirst) {						
								f_map.add(key1);
								f_mapped.add(samRecord);
							} else {
								s_map.add(key1);
								s_mapped.add(samRecord);
							}
							tmp_read_count++;
						}
					}					
				}
			}
			// The last group has no following name, so it is flushed after the loop.
			if(Test.isPaired()) { 
				tmp_map_count = outputPairedRecords(tmp_read_count, tmp_map_count, 
						 f_mapped, s_mapped, bamFileWriter);
				tmp_read_count++;
				
			}			
		}
		sfr.close();
		bamFileWriter.close();
	}	
	
	/**
	 * First pass: counts kept records, reads and slots into the static counters. initSam sizes
	 * MapInfo from them, and both later passes use them for progress. Prints a star for every
	 * million reads.
	 */
	public static void previewSamFile() {
		int total_map_count = 0;
		int total_read_count = 0;
		String readNamebefore = "";
		Set<String> f_map = new HashSet<String>();
		Set<String> s_map = new HashSet<String>();
		List<SAMRecord> f_mapped = new ArrayList<SAMRecord>();
		List<SAMRecord> s_mapped = new ArrayList<SAMRecord>();
		SAMRecord samRecord = null;
		boolean first = true;
		SAMFileReader sfr = new SAMFileReader(new File(Test.nameSamFile));
		SAMRecordIterator sri = sfr.iterator();		
		// Single-end only: reads whose first kept record is unmapped.
		int total_unmapped_reads = 0;
		System.out.println("Preview SAM file..");
		if(!Test.isPaired()) {
		    while(sri.hasNext()) {
				samRecord = sri.next();
				String readName = samRecord.getReadName();
				String cigar = samRecord.getCigarString();
				int samflag = samRecord.getFlags();
				if(cigar.indexOf("S") < 0 && cigar.indexOf("H") < 0 && samflag < 2048) {
			        //Not clipped, not a supplementary alignment
					if(!samRecord.getReadUnmappedFlag()) {
						total_map_count++;					
					}
					// A read starts when the name differs from the previous kept record's name, so
					// only adjacent records of one name are merged.
					if(!readName.equals(readNamebefore)) {
					    if(samRecord.getReadUnmappedFlag()) {
						    total_unmapped_reads++;
					    }				
						read_count++;
						total_read_count++;
						if(total_read_count % 1000000 == 0) {
							System.out.print("*");
						}
						readNamebefore = readName;
					}
					map_count++;
					samRecordsCount++;
				}
			}
		    totalReadsNum = total_read_count;
		    unmappedReadsNum = total_unmapped_reads;
		    System.out.println("");
		    System.out.println("total alignments: " + total_map_count);    	    
		} else if(Test.isPaired()) {
			while(sri.hasNext()) {
				samRecord = sri.next();
				String cigar = samRecord.getCigarString();
				int samflag = samRecord.getFlags();
				if(cigar.indexOf("S") < 0 && cigar.indexOf("H") < 0 && samflag < 2048) {
					//Not clipped, not a supplementary alignment
					samRecordsCount++;
					String readName = samRecord.getReadName();
					readName = trimReadName(readName);					
					boolean isFirst = isFirst(samRecord);		
					boolean readNameExists = false;
					if(readName.equals(readNamebefore)) {
						readNameExists = true;
					} 
					boolean unmappedFlag = samRecord.getReadUnmappedFlag();
                    String refName = samRecord.getReferenceName();
                    if(!unmappedFlag) {
                    	int refNameIndex = RefTranscript.getIndex(refName);
                        if(refNameIndex == -1) {
                            System.out.println("Error: mapped reference name " + refName 
    									 + " does not exist in the specified fasta file.");
    					    System.exit(0);
                        }
                    }					
					if(readNameExists) {		
						String key1 = createSamRecordKey(samRecord);
						if(isFirst) {						
							if(!f_map.contains(key1)) {
								f_map.add(key1);
								f_mapped.add(samRecord);
							}
						} else {
							if(!s_map.contains(key1)) {
								s_map.add(key1);
								s_mapped.add(samRecord);
							}
						}											
					} else {
						readNamebefore = readName;
						if(first == true) {
							first = false;
							String key1 = createSamRecordKey(samRecord);
							if(isFirst) {						
								if(!f_map.contains(key1)) {
									f_map.add(key1);
									f_mapped.add(samRecord);
								}
							} else {
								if(!s_map.contains(key1)) {
									s_map.add(key1);
									s_mapped.add(samRecord);
								}
							}	
							continue;
						} else {
							// The finished group is measured. read_count after the call is the
							// index the new group will have.
							map_count = previewPairedRecords(read_count, map_count, 
									 f_mapped, s_mapped);									
							clearMaps(f_map, s_map, f_mapped, s_mapped);
							String key1 = createSamRecordKey(samRecord);
							if(isFirst) {						
								f_map.add(key1);
								f_mapped.add(samRecord);
							} else {
								s_map.add(key1);
								s_mapped.add(samRecord);
							}
							read_count++;
							if(read_count % 1000000 == 0) {
								System.out.print("*");
							}
						}
					}
				}
			}
			// The final group has no following name, so it is measured here and counted as a pair.
			if(Test.isPaired()) { 
				map_count = previewPairedRecords(read_count, map_count, f_mapped, s_mapped);
				read_count++;
				System.out.println("");
				System.out.println("total read pairs: " + read_count);
				System.out.println("total concordant alignments: " + map_count);
				unmappedReadsNum = unmappedPairsNum;
			}
		}
		sfr.close();
		// Also set in single-end mode, where read_count and total_read_count rise together.
		totalReadsNum = read_count;
	}
	
	/**
	 * A /1 or _1 name suffix marks the first segment, and /2 or _2 the second; otherwise the
	 * record's first-of-pair flag decides. A name shorter than two characters makes substring
	 * throw.
	 */
	protected static boolean isFirst(SAMRecord samRecord) {
		boolean isFirst = true;
		String readName = samRecord.getReadName();
		int len = readName.length();
		String suffix = readName.substring(len-2, len);
		if(suffix.equals("_1") || suffix.equals("/1")) {
		    isFirst = true;
		} else if(suffix.equals("_2") || suffix.equals("/2")) {
		    isFirst = false;
		} else {
			isFirst =  samRecord.getFirstOfPairFlag();    				
	    } 
		return isFirst;
	}
	
	/**
	 * Drops a trailing /1, /2, _1 or _2 so both mates share one group name. For example, read7/2
	 * becomes read7, and a name without such a suffix is returned unchanged.
	 */
	protected static String trimReadName(String readName) {
		int len = readName.length();
		String suffix = readName.substring(len-2, len);
		if(suffix.equals("_1") || suffix.equals("/1")) {
			readName = readName.substring(0, len-2);
		} else if(suffix.equals("_2") || suffix.equals("/2")) {
			readName = readName.substring(0, len-2);
		} 
		return readName;
	}
	
	/**
	 * True only when both segments carry the unmapped flag.
	 */
	public static boolean isUnmapped(SAMRecord f_record, SAMRecord s_record) {
		if(f_record.getReadUnmappedFlag() && s_record.getReadUnmappedFlag()) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Concordance test shared by every pair loop. Example: first forward at 100 and second reverse
	 * at 250 on one transcript is concordant. With the first reverse instead, it is not, since a
	 * reverse first segment must start at or after its forward mate.
	 */
	public static boolean isMapped(SAMRecord f_record, SAMRecord s_record) {
		boolean f_unmapped = f_record.getReadUnmappedFlag();
		boolean s_unmapped = s_record.getReadUnmappedFlag();
		String f_mappedRef = f_record.getReferenceName();
		String s_mappedRef = s_record.getReferenceName();
		boolean f_mappedRev = f_record.getReadNegativeStrandFlag();
		boolean s_mappedRev = s_record.getReadNegativeStrandFlag();
		// Position compared is the reference coordinate of each read's first base, as returned for
		// read position 1.
		int f_pos = f_record.getReferencePositionAtReadPosition(1);
		int s_pos = s_record.getReferencePositionAtReadPosition(1);
		//both segments on the same reference, on opposite strands,
		//with the forward segment not downstream of the reverse one
		if(!f_unmapped && !s_unmapped && (f_mappedRef.equals(s_mappedRef)) && 
				((!f_mappedRev && s_mappedRev && (f_pos <= s_pos))
						||
						(f_mappedRev && !s_mappedRev && (f_pos >= s_pos)))) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Concatenates reference name (or null), strand flag and first-base reference position. For
	 * example, tx1, reverse, 101 gives tx1true101. Records of one segment with equal keys count as
	 * duplicates in a group.
	 */
	public static String createSamRecordKey(SAMRecord samRecord) {	
		String key = samRecord.getReferenceName() == null ? "null" : samRecord.getReferenceName();
		key += samRecord.getReadNegativeStrandFlag();
		key += samRecord.getReferencePositionAtReadPosition(1);
		return key;
	}
	
	/**
	 * Adds a record to the current group's first- or second-segment list, unless that list's key
	 * set already holds its key. This is the same step the passes write out inline.
	 */
	public static void handleExistingReadName(Set<String> f_map, 
            Set<String> s_map,
            List<SAMRecord> f_mapped,
            List<SAMRecord> s_mapped,
            SAMRecord samRecord,
            boolean isFirst) {
		String key1 = createSamRecordKey(samRecord);
		if(isFirst) {						
			if(!f_map.contains(key1)) {
				f_map.add(key1);
				f_mapped.add(samRecord);
			}
		} else {
			if(!s_map.contains(key1)) {
				s_map.add(key1);
				s_mapped.add(samRecord);
			}
		}	
	}
	
	/**
	 * Empties both key sets and both record lists. Callers run it only after the group has been
	 * handled, because the handlers read these same list objects.
	 */
	public static void clearMaps(Set<String> f_map, 
			                     Set<String> s_map,
			                     List<SAMRecord> f_mapped,
			                     List<SAMRecord> s_mapped) {		
		f_map.clear();
		s_map.clear();
		f_mapped.clear();
		s_mapped.clear();
	}
	    
    /**
     * Reverses the characters only; nothing is complemented.
     */
    public static String reverse(String s) {
        return new StringBuffer(s).reverse().toString();
    }

    public static StringBuffer revComplement(StringBuffer stringBuffer) {
        return revComplement(stringBuffer.toString());
    }
    
    //This is calculating the reverse complement
    public static StringBuffer revComplement(String s){       
        // Walks from the last character back, upper-casing each before complementing, so acgN
        // becomes NCGT. Characters other than A, C, G, T and N come back upper-cased but otherwise
        // unchanged.
        StringBuffer buffer = new StringBuffer();
        int len = s.length();
        for(int i = 0; i < len; ++i) {
            buffer.append(complement(Character.toUpperCase(s.charAt(len - 1 - i))));
        }             
        return buffer;
    }

    /**
     * Matches upper-case letters only, which is why revComplement upper-cases before calling it.
     */
    private static char complement(char c){
        if(c == 'A'){
            return 'T';
        }else if(c == 'T'){
            return 'A';
        }else if(c == 'G'){
            return 'C';
        }else if(c == 'C'){
            return 'G';
        }else if(c == 'N'){
            return 'N';
        }else{
            return c;
        }
    }
    
	public static int getTotalReadsNum() {
		return totalReadsNum;
	}

	public static int getUnmappedReadsNum() {
		return unmappedReadsNum;
	}

	public static void setUnmappedReadsNum(int unmappedReadsNum) {
		ParseSam.unmappedReadsNum = unmappedReadsNum;
	}
	
	public static int getUnmappedPairsNum() {
		return unmappedPairsNum;
	}
	
	public static int getConcordantReadsNum() {
		return concordantReadsNum;
	}
		
	/**
	 * Reports heap figures in kilobytes: total, used (total minus free, with its percentage of
	 * total) and the JVM's maximum heap, labelled available. Example: total 2,000,000KB and free
	 * 500,000KB give used 1,500,000KB (75%).
	 */
	public static String getMemoryInfo() {
		DecimalFormat f1 = new DecimalFormat("#,###KB");
		DecimalFormat f2 = new DecimalFormat("##.#");  
		long free = Runtime.getRuntime().freeMemory()/1024;
		long total = Runtime.getRuntime().totalMemory()/1024;
		long max =  Runtime.getRuntime().maxMemory()/1024;
		long used = total - free;
		double ratio = (double) (used * 100) / total;
		String info = "total memory =" + f1.format(total) + " " + 
		              "used memory =" + f1.format(used) + " (" + f2.format(ratio) + "%) " +
		              "available memory =" + f1.format(max); 
		return info;
	}
	
	
	/**
	 * Records one pair slot. Its reference is refIndex1 unless that is -1, then refIndex2, so
	 * both-unmapped slots get -1. Each call also sets the read's noise probability to twice
	 * log(MIN_FRAG_DIST_PROB), about -24.41.
	 */
	protected static void addPairedMapInfo(int readIndex, int refCount, int refIndex1, int refIndex2,
			SAMRecord record1, SAMRecord record2) {
		MapInfo.addMapInfo(readIndex, refCount, refIndex1 != -1 ? refIndex1 : refIndex2);	
		double v1;
		double v2;
		v1 = Math.log(MIN_FRAG_DIST_PROB);
		v2 = Math.log(MIN_FRAG_DIST_PROB);
		double log_noise_prob = 0.0;
		log_noise_prob += v1;
		log_noise_prob += v2;
		MapInfo.setNoiseProb(readIndex, log_noise_prob);		
	}

	/**
	 * Records a single-end slot's reference index, -1 when unmapped, under the given read and slot
	 * numbers.
	 */
	protected static void addMapInfo(int readIndex, int refCount, int refIndex,
			int refPos, boolean strandFlag, String cigar, String readString, String readQual) {
		MapInfo.addMapInfo(readIndex, refCount, refIndex);	
	}
	
	/**
	 * Second pass: gives each read its alignment slots in MapInfo, trains QualSubst on confident
	 * alignments, then builds the transcript-to-read index. Depends on previewSamFile's counts for
	 * sizing and progress.
	 */
	public static void initSam() {	
		System.out.println("Analyzing SAM/BAM file..");
		// Sized from the static counts left by previewSamFile. The locals declared next hide those
		// statics for the rest of the method.
		MapInfo.newMapInfo(ParseSam.read_count, ParseSam.map_count);
		SAMFileReader sfr = new SAMFileReader(new File(Test.nameSamFile));
		SAMRecordIterator sri = sfr.iterator();
		int read_count = 0;
		int map_count = 0;
		int ref_count = 0;	
		int samRecordsRead = 0;
		double analyzedPart = 0.0;
		boolean isFirst = true;
		Set<String> f_map = new HashSet<String>();
		Set<String> s_map = new HashSet<String>();
		List<SAMRecord> f_mapped = new ArrayList<SAMRecord>();
		List<SAMRecord> s_mapped = new ArrayList<SAMRecord>();
		boolean first = true;
		try {
			String stringCigar = "";
			String readString = "";
			String refName = "";
			String readNamebefore = "";
			// Last sequence and qualities that were not * are kept, separately for single-end
			// reads and for each pair segment. A later record storing * in these fields, as
			// secondary alignments may, then reuses them.
			String readStringbefore = "";
			String readQualbefore = "";
			String readStringbefore1 ="";
			String readQualbefore1 = "";
			String readStringbefore2 ="";
			String readQualbefore2 = "";		
			while(sri.hasNext()) {
				SAMRecord samRecord = sri.next();
				String cigar = samRecord.getCigarString();
				int samflag = samRecord.getFlags();
				if(cigar.indexOf("S") >= 0 || cigar.indexOf("H") >= 0 || 
						samflag >= 2048) {
					//clipped and supplementary alignments are not analyzed; clipped ones
					//still supply sequence and qualities for following "*" records
					if(samflag < 2048) {
						String readName = samRecord.getReadName();
						String readQual = samRecord.getBaseQualityString();
						readString = samRecord.getReadString();
						if(Test.isPaired()) {
							readName = trimReadName(readName);
							isFirst = isFirst(samRecord);
							if(isFirst) {
								if(!readQual.equals("*")) {
									readQualbefore1 = readQual;
								}
								if(!readString.equals("*")) {
									readStringbefore1 = readString;
								}
							} else {
								if(!readQual.equals("*")) {
									readQualbefore2 = readQual;
								}
								if(!readString.equals("*")) {
									readStringbefore2 = readString;
								}
							}
						} else {
							if(!readQual.equals("*")) {
								readQualbefore = readQual;
							}
							if(!readString.equals("*")) {
								readStringbefore = readString;
							}
						}
					}
					continue;
				}	
				samRecordsRead++;
				// At most one step is printed per record. With 1000 kept records, the 101st gives
				// currentPart 0.101, just above 0.1, and prints 10%.
				double currentPart = ((double)samRecordsRead)/samRecordsCount;
				if(currentPart > analyzedPart + 0.1) {
					analyzedPart = analyzedPart + 0.1;
					System.out.println(Math.round(analyzedPart * 100) + "% analyzed.");
				}
				String readQual = samRecord.getBaseQualityString();
				readString = samRecord.getReadString();
				String readName = samRecord.getReadName();
                // For pairs, the borrowed sequence and qualities are written back into the record,
                // because handlePairedRecords reads them from the record. The single-end code
                // passes the local strings on directly.
                if(Test.isPaired()) {
                	readName = trimReadName(readName);
                	isFirst = isFirst(samRecord);
	                if(isFirst) {
	                	if(readQual.equals("*")) {
	                		readQual = readQualbefore1; 
	                		samRecord.setBaseQualityString(readQual);
	                	}
	                	if(readString.equals("*")) {
	                		readString = readStringbefore1;
	                		samRecord.setReadString(readString);
	                	}
	                } else {
	                	if(readQual.equals("*")) {
	                		readQual = readQualbefore2;
	                		samRecord.setBaseQualityString(readQual);
	                	}
	                	if(readString.equals("*")) {
	                		readString = readStringbefore2;
	                		samRecord.setReadString(readString);
	                	}
	                }	                	                
                } else {
	                if(readQual.equals("*")) {
	                	readQual = readQualbefore;
	                }
	                if(readString.equals("*")) {
	                    readString = readStringbefore;
	                }	                	
                }
				boolean revFlag = samRecord.getReadNegativeStrandFlag();
				//These are here to initialize the value although they are only used for Single-End reads
				int refNameIndex;				
				int refPos;
				String key1;
				boolean readNameExists = false;
				// Only adjacent records can continue a read; a name seen earlier in the file but
				// not just before starts a new read.
				if(readNamebefore.equals(readName)) {
					readNameExists = true;
				}
				//***********************SINGLE-END**********************************						
				if(!Test.isPaired()) {
					stringCigar = samRecord.getCigarString();
					refName = samRecord.getReferenceName();
					boolean unmappedFlag = samRecord.getReadUnmappedFlag();
					// 0-based start, one less than the reference position of the first read base.
					refPos = samRecord.getReferencePositionAtReadPosition(1) - 1;
					boolean isSecondary = samRecord.getNotPrimaryAlignmentFlag();
					int mapq = samRecord.getMappingQuality();
					refNameIndex = -1;
					boolean isRev = samRecord.getReadNegativeStrandFlag();
					//unmapped records have no reference index
					if(unmappedFlag) {
						refNameIndex = -1;
					} else {
						refNameIndex = RefTranscript.getIndex(refName);
                        if(refNameIndex == -1) {
                            System.out.println("Error: mapped reference name " + refName 
									 + " does not exist in the specified fasta file.");
							System.exit(0);
                        }
					}
					// Another record of the current read. read_count has already moved past this
					// read, so read_count-1 is its index and ref_count the next slot.
					if(readNameExists) {
						ref_count++;
						addMapInfo(read_count-1, ref_count, refNameIndex, refPos, revFlag,
								stringCigar, readString, readQual);
					} else {
						// New read: its slots start at the current map_count, and its sequence and
						// qualities become the values later * records borrow.
						readNamebefore = readName;
						readStringbefore = readString;
						readQualbefore = readQual;
						MapInfo.setReadMapFrom(read_count, map_count);
						// The first read uses index 0 and advances read_count afterwards, while
						// every later read advances first and uses read_count-1. Either way the
						// read gets the value read_count had on entry.
						if(first == true) {
							first = false;
							double log_noise_prob = QualSubst.calc_match_prob(readString, samRecord.getReadLength());
							MapInfo.setNoiseProb(read_count, log_noise_prob);
							if(unmappedFlag) {
								QualSubst.addCountNoise(readString, 1.0);
								refNameIndex = -1;
							} else {
								if(refNameIndex != -1) {
									try {
											//We assign fraction of multiple alignments equally.
											double frac = 1.0;
											// Training uses only the first record of each name,
											// and only if it is primary with mapping quality 60 or
											// 255. Later records of the same read still get slots
											// but never train.
											if(!isSecondary && 
													((mapq == MAX_MAPQ1 || (mapq == MAX_MAPQ2)))) {
												if(isRev) {
													QualSubst.revCount += frac;
												} else {
													QualSubst.senseCount += frac;
												}
												ExAlignment.newExAlignment(samRecord, readString, readQual);
												QualSubst.addCount(ExAlignment.getRefString(), ExAlignment.getReadSeq(), frac, 
													ExAlignment.getReadQual(), ExAlignment.getReadState());	
												QualSubst.addRead(readString.length(), 1.0);
											}
									} catch(Exception e) {
											// A training failure is printed and skipped; the
											// record still gets its slot below.
											System.out.println(e);
									}
								}
							}
							addMapInfo(read_count, ref_count, refNameIndex, refPos, revFlag, stringCigar,
									readString, readQual);
							read_count++;
						} else {
							read_count++;	
							ref_count = 0;
							MapInfo.initFrac(read_count-1);
							if(unmappedFlag) {
								QualSubst.addCountNoise(readString, 1.0);
								refNameIndex = -1;
								double log_noise_prob = QualSubst.calc_match_prob(readString, samRecord.getReadLength());
								MapInfo.setNoiseProb(read_count-1, log_noise_prob);
							} else {
								if(refNameIndex != -1) {
									try {
										//We assign fraction of multiple alignments equally.
										double frac = 1.0;
										if(!isSecondary && 
												(((mapq == MAX_MAPQ1 || (mapq == MAX_MAPQ2))))) {
											if(isRev) {
												QualSubst.revCount += frac;
											} else {
												QualSubst.senseCount += frac;
											}
											ExAlignment.newExAlignment(samRecord, readString, readQual);
											QualSubst.addCount(ExAlignment.getRefString(), ExAlignment.getReadSeq(), frac,
												ExAlignment.getReadQual(), ExAlignment.getReadState());			
											QualSubst.addRead(readString.length(), 1.0);
										}
									} catch(Exception e) {
										System.out.println(e);
									}
								}
							}
							double log_noise_prob = QualSubst.calc_match_prob(readString, samRecord.getReadLength());
							MapInfo.setNoiseProb(read_count-1, log_noise_prob);
							addMapInfo(read_count-1, ref_count, refNameIndex, refPos, revFlag, stringCigar,
									readString, readQual);
						}
					}
					// Every kept single-end record adds one to map_count, mapped or not, matching
					// previewSamFile's count.
					map_count++;
					continue;
			     //END OF SINGLE-END
				}
				//******************************PAIRED***********************	
				if(Test.isPaired()) {					
					boolean unmappedFlag = samRecord.getReadUnmappedFlag();
                    refName = samRecord.getReferenceName();
                    // A mapped record naming an unknown reference stops the program before it
                    // joins a group.
                    if(!unmappedFlag) {
                        int refNameIndexTemp = RefTranscript.getIndex(refName);
                        if(refNameIndexTemp == -1) {
                            System.out.println("Error: mapped reference name " + refName 
    									 + " does not exist in the specified fasta file.");
    					    System.exit(0);
                        }
                    }
					// Later records of the group are only gathered; they get slots when the next
					// name arrives.
					if(readNameExists) {		
						key1 = createSamRecordKey(samRecord);
						if(isFirst) {						
							if(!f_map.contains(key1)) {
								f_map.add(key1);
								f_mapped.add(samRecord);
							}
						} else {
							if(!s_map.contains(key1)) {
								s_map.add(key1);
								s_mapped.add(samRecord);
							}
						}						
						continue;
					} else {
						// The group's first record sets its segment's remembered sequence and
						// qualities, which later * records of the group borrow.
						readNamebefore = readName;	
						isFirst = isFirst(samRecord);	
						if(isFirst) {
							readQualbefore1 = readQual;
							readStringbefore1 = readString;
						} else {
							readQualbefore2 = readQual;
							readStringbefore2 = readString;
						}									
						if(first == true) {
							first = false;
							String key2 = createSamRecordKey(samRecord);
							if(isFirst) {						
								if(!f_map.contains(key2)) {
									f_map.add(key2);
									f_mapped.add(samRecord);
								}
							} else {
								if(!s_map.contains(key2)) {
									s_map.add(key2);
									s_mapped.add(samRecord);
								}
							}							
							continue;
						} else {								
							// The previous group gets its slots under index read_count, which
							// rises once per finished group, so the first group has index 0.
							map_count = handlePairedRecords(read_count, map_count, 
									 f_mapped, s_mapped, readStringbefore1, readQualbefore1, 
									 readStringbefore2, readQualbefore2);
							clearMaps(f_map, s_map, f_mapped, s_mapped);
							String key2 = createSamRecordKey(samRecord);
							if(isFirst) {						
								f_map.add(key2);
								f_mapped.add(samRecord);
							} else {
								s_map.add(key2);
								s_mapped.add(samRecord);
							}		
						}
					}
					read_count++;
				} //End of PAIRED
			} //End of while loop
			// The last group is handled after the loop. Its returned map_count is not kept, since
			// no read follows it.
			if(Test.isPaired()) { 			   
				//the last one
				handlePairedRecords(read_count, map_count, f_mapped, s_mapped, readStringbefore1, readQualbefore1, 
						readStringbefore2, readQualbefore2);
			}		
		
		} finally {
			sfr.close();
		}
		
		//largest number of alignments of a single read
		int max_ref_num = 0;
		for(int x = 0; x < MapInfo.getReadNum(); x++) {
			int num = MapInfo.getNum(x);
			if(num > max_ref_num) {
				max_ref_num = num;
			}		
		}
		MapInfo.setMAXINDEX(max_ref_num);		
		// Counts slots per transcript, leaving out slots with a negative reference (unmapped or
		// noise).
		for(int t = 0; t < RefTranscript.getNum(); t++) {
			MapInfo.ref_read_num[t] = 0;
		}
		for(int x = 0; x < MapInfo.getReadNum(); x++) {
			int num = MapInfo.getNum(x);
			for(int t = 0; t < num; t++) {
				if(MapInfo.getRef(x, t) < 0) {
					continue;
				}
				MapInfo.ref_read_num[MapInfo.getRef(x, t)]++;
			}		
		}		
		int total = 0;		
		// Prefix sums give each transcript its first position in ref2read. For example, counts 2,
		// 0, 3 give starts 0, 2, 2.
		for(int t = 0; t < RefTranscript.getNum(); t++) {
			MapInfo.ref_read_index[t] = total;
			total += MapInfo.ref_read_num[t];			
		}	
		//next free slot in ref2read for each transcript
		int[] theta_pointer = new int[RefTranscript.getNum()];
		for(int i = 0; i < theta_pointer.length; i++) {
			theta_pointer[i] = 0;
		}			
		// Reads are placed into their transcripts' ranges in read order, so each range lists read
		// indexes in ascending order. A read with two slots on one transcript appears twice.
		for(int x = 0; x < MapInfo.getReadNum(); x++) {
			int num = MapInfo.getNum(x);
			for(int y = 0; y < num; y++) {
				int ref_id = MapInfo.getRef(x, y);
				if(ref_id < 0) { 
				  continue;
				}
				try {
				    MapInfo.ref2read[MapInfo.ref_read_index[ref_id] + theta_pointer[ref_id]] = x;
				} catch(Exception e) {
					// An index outside ref2read prints the values involved and stops the program.
					System.out.println("ref_read_index[ref_id]: " + ref_id + ", " 
					   + MapInfo.ref_read_index[ref_id] + ", " + theta_pointer[ref_id]);
					System.out.println("MapInfo.ref_read_index[ref_id] + theta_pointer[ref_id]: "
							+ (MapInfo.ref_read_index[ref_id] + theta_pointer[ref_id]));
					System.out.println("MapInfo.ref2read[]:" +
							MapInfo.ref2read.length);
					System.exit(0);
				}
				theta_pointer[ref_id]++;
			}				
		}
	}
	
	/**
	 * Third pass: stores a log probability for each slot and a noise probability for each paired
	 * read, using QualSubst's trained model and strand counts. Reads and slots are numbered as
	 * initSam numbers them.
	 */
	public static void calcSam() {	
		String readStringbefore;
        String readQualbefore;
        String readStringbefore1;
        String readQualbefore1;
        String readStringbefore2;
        String readQualbefore2;
		String readNamebefore = "";
		readStringbefore = "";
		readQualbefore = "";
		readStringbefore1 ="";
		readQualbefore1 = "";
		readStringbefore2 ="";
		readQualbefore2 = "";
        System.out.println("Calculating matching probability..");
        // Log share of forward alignments among trained ones: 30 forward and 70 reverse give
        // ln(0.3), about -1.20. Forward alignments add it and reverse ones subtract it. If either
        // count is zero, the strand term is 0.
        double log_sense_prob = 0.0;
        if(QualSubst.getSenseCount() == 0.0 || QualSubst.getRevCount() == 0.0) {
        	log_sense_prob = 0.0;
        } else {
            log_sense_prob = Math.log(QualSubst.getSenseCount()/(QualSubst.getSenseCount()+QualSubst.getRevCount()));
        }
		SAMFileReader sfr = new SAMFileReader(new File(Test.nameSamFile));
		SAMRecordIterator sri = sfr.iterator();
		int read_count = 0;
		int ref_count = 0;
		int samRecordsRead = 0;
		double analyzedPart = 0.0;
		boolean isFirst = true;
		Set<String> f_map = new HashSet<String>();
		Set<String> s_map = new HashSet<String>();
		List<SAMRecord> f_mapped = new ArrayList<SAMRecord>();
		List<SAMRecord> s_mapped = new ArrayList<SAMRecord>();
        boolean first = true;
		// A pair's slots are calculated when the next name comes, so in paired mode a blank record
		// under a name no SAM read has (a QNAME holds no space) follows the last record.
		SAMRecord endRecord = null;
		try {
			// In paired mode the loop runs once more after the last record to feed the end record,
			// whose new name makes the last real group get scored.
			while(sri.hasNext() || (Test.isPaired() && endRecord == null)) {
				SAMRecord samRecord;
				if(sri.hasNext()) {
					samRecord = sri.next();
				} else {
					endRecord = new SAMRecord(sfr.getFileHeader());
					endRecord.setReadName(" /1");
					samRecord = endRecord;
				}
				String cigar = samRecord.getCigarString();
				int samflag = samRecord.getFlags();
				if(cigar.indexOf("S") >= 0 || cigar.indexOf("H") >= 0 || 
						samflag >= 2048) {
					//clipped and supplementary alignments are not calculated; clipped ones
					//still supply sequence and qualities for following "*" records
					if(samflag < 2048) {
						String readName = samRecord.getReadName();
						String readQual = samRecord.getBaseQualityString();
						String readString = samRecord.getReadString();
						if(Test.isPaired()) {
							readName = trimReadName(readName);
							isFirst = isFirst(samRecord);
							if(isFirst) {
								if(!readQual.equals("*")) {
									readQualbefore1 = readQual;
								}
								if(!readString.equals("*")) {
									readStringbefore1 = readString;
								}
							} else {
								if(!readQual.equals("*")) {
									readQualbefore2 = readQual;
								}
								if(!readString.equals("*")) {
									readStringbefore2 = readString;
								}
							}
						} else {
							if(!readQual.equals("*")) {
								readQualbefore = readQual;
							}
							if(!readString.equals("*")) {
								readStringbefore = readString;
							}
						}
					}
					continue;
				}	
				samRecordsRead++;
				double currentPart = ((double)samRecordsRead)/samRecordsCount;
				if(currentPart > analyzedPart + 0.1) {
					analyzedPart = analyzedPart + 0.1;
					System.out.println(Math.round(analyzedPart * 100) + "% calculated.");
				}
				String readName = samRecord.getReadName();
				String readQual = samRecord.getBaseQualityString();
                String readString = samRecord.getReadString();
				//These are here to initialize the value although they are only used for Single-End reads
				boolean revFlag = samRecord.getReadNegativeStrandFlag();
				String refName;
				if(Test.isPaired()) {
	                readName = trimReadName(readName);
	                isFirst = isFirst(samRecord);
	                // Unlike initSam, every value that is not * also becomes the remembered one
	                // here, so a * record borrows from the latest record of its segment.
	                if(isFirst) {
	                	if(readQual.equals("*")) {
	                		readQual = readQualbefore1; 
	                		samRecord.setBaseQualityString(readQual);
	                	} else {
	                		readQualbefore1 = readQual;
	                	}	
	                	if(readString.equals("*")) {
	                		readString = readStringbefore1;
	                		samRecord.setReadString(readString);
	                	} else {
	                		readStringbefore1 = readString;
	                	}
	                } else {
	                	if(readQual.equals("*")) {
	                		readQual = readQualbefore2; 
	                		samRecord.setBaseQualityString(readQual);
	                	} else {
	                		readQualbefore2 = readQual;
	                	}
	                	if(readString.equals("*")) {
	                		readString = readStringbefore2;
	                		samRecord.setReadString(readString);
	                	} else {
                    		readStringbefore2 = readString;
	                	}
	                }	                	                
                } else {
	                if(readQual.equals("*")) {
	                	readQual = readQualbefore;
	                } else {
	                	readQualbefore = readQual;
	                }
	                if(readString.equals("*")) {
	                    readString = readStringbefore;
	                } else {
	                	readStringbefore = readString;
	                }	                	
                }
				int refNameIndex;				
				String key1;
				boolean readNameExists = false;
				if(readName.equals(readNamebefore)) {
					readNameExists = true;
				}
				//***********************SINGLE-END**********************************						
				if(!Test.isPaired()) {
					refName = samRecord.getReferenceName();
					boolean unmappedFlag = samRecord.getReadUnmappedFlag();
					refNameIndex = -1;
					//unmapped records have no reference index
					if(unmappedFlag) {
						refNameIndex = -1;
					} else {
						refNameIndex = RefTranscript.getIndex(refName);						
					}
					// Single-end slot numbering follows initSam: ref_count restarts at 0 on a new
					// name, and the first read keeps index 0 while later ones advance read_count.
					if(readNameExists) {
						ref_count++;
					} else {
						readNamebefore = readName;
						readStringbefore = readString;
						readQualbefore = readQual;
						if(first == true) {
	                        ref_count = 0;
						    first = false;
						} else {						
							if(unmappedFlag) {
								refNameIndex = -1;
							} else {
								refNameIndex = RefTranscript.getIndex(refName);
							}
							ref_count = 0;
							read_count++;
						}
					}
					// A mapped record on a known transcript is scored. Here a mapped record whose
					// reference is not found falls through to the unmapped branch.
					if(refNameIndex != -1) {
						try {							
						    int read_len = readString.length();
						    int refseq_len = RefTranscript.getSeq(refNameIndex).length;
						    // Effective length is the number of start positions: a 1000-base
						    // transcript and a 100-base read give 901, adding -ln 901, about
						    // -6.80. It stays 1 unless the transcript is longer than the read plus
						    // one, and with poly-A the whole transcript length is used.
						    int effective_length = 1;
						    if(refseq_len > read_len+1) {
						    	if(!Test.isPolyA()) {
						    		effective_length = refseq_len - read_len + 1;
						    	} else if(Test.isPolyA()) {
						    		effective_length = refseq_len;				    		
						    	}
						    }
							ExAlignment.newExAlignment(samRecord, readString, readQual);
                            double log_match_prob = QualSubst.calc_match_prob(ExAlignment.getRefString(), ExAlignment.getReadSeq(), 
									 ExAlignment.getReadQual(), ExAlignment.getReadState());
							if(revFlag) {
								log_match_prob -= log_sense_prob;
							} else {
								log_match_prob += log_sense_prob;
							}
							MapInfo.setMatchProb(read_count, ref_count, -Math.log(effective_length) + log_match_prob);								
			            } catch(Exception e) {
				            System.out.println(e);
				            System.out.println("exit().");
					        System.exit(0);
				        }
				    } else {
				    	 // Unmapped records get calc_match_prob with * as reference, for this read
				    	 // length, in place of an alignment score.
				    	 double log_noise_prob = QualSubst.calc_match_prob("*", samRecord.getReadLength()); 
				    	 MapInfo.setMatchProb(read_count, ref_count, log_noise_prob);
				     }
				     //END OF SINGLE-END
				  //******************************PAIRED***********************	
                } else {					
					double v1;				
					double v2; 
					v1 = Math.log(MIN_FRAG_DIST_PROB);
					v2 = Math.log(MIN_FRAG_DIST_PROB);
					// Records after a group's first are only gathered; scoring waits for the next
					// name.
					if(readNameExists) {		
						key1 = createSamRecordKey(samRecord);
						if(isFirst) {						
							if(!f_map.contains(key1)) {
								f_map.add(key1);
								f_mapped.add(samRecord);
							}
						} else {
							if(!s_map.contains(key1)) {
								s_map.add(key1);
								s_mapped.add(samRecord);
							}
						}						
						continue;
					} else {
						readNamebefore = readName;									
						if(first == true) {
						    first = false;
						    key1 = createSamRecordKey(samRecord);
						    if(isFirst) {						
							   if(!f_map.contains(key1)) {
								   f_map.add(key1);
								   f_mapped.add(samRecord);
							   }
						    } else {
							   if(!s_map.contains(key1)) {
								   s_map.add(key1);
								   s_mapped.add(samRecord);
							   }
						    }							
							continue;
						} else {
							//handle all the matching pairs
							double log_noise_prob = 0.0;
						    // Group noise term: one floor term per segment, plus calc_match_prob
						    // on * at the mean fragment length for each segment.
						    log_noise_prob += v1;
						    log_noise_prob += v2;
						    log_noise_prob += QualSubst.calc_match_prob("*", (int)QualSubst.getFragMean());
						    log_noise_prob += QualSubst.calc_match_prob("*", (int)QualSubst.getFragMean());
						    MapInfo.setNoiseProb(read_count, log_noise_prob);									 
						    ref_count = 0;							
						    int f_size = f_mapped.size();
							int s_size = s_mapped.size();
						    if(f_size > 0 && s_size > 0) {
						    	for(int i = 0; i < f_size; i++) {
									int tmp_flag = 0;
									SAMRecord f_record = f_mapped.get(i); 
									for(int j = 0; j < s_size; j++) {
										SAMRecord s_record = s_mapped.get(j);
										// A both-unmapped combination takes a slot index but gets
										// no match probability, keeping the slot numbering the
										// same as in handlePairedRecords.
										if(isUnmapped(f_record, s_record)) {
											tmp_flag = 1;										
											ref_count++;
										} else if(isMapped(f_record, s_record)) {												
											tmp_flag = 1;
											int readLength = 0;
											ExAlignment.newExAlignment(f_record, f_record.getReadString(), f_record.getBaseQualityString());
											double log_match_prob
										        = QualSubst.calc_match_prob(ExAlignment.getRefString(), ExAlignment.getReadSeq(), 
												ExAlignment.getReadQual(), ExAlignment.getReadState());
											ExAlignment.newExAlignment(s_record, s_record.getReadString(), s_record.getBaseQualityString());
											log_match_prob += QualSubst.calc_match_prob(ExAlignment.getRefString(), ExAlignment.getReadSeq(),
												ExAlignment.getReadQual(), ExAlignment.getReadState());
											// The first segment's strand chooses the strand term's
											// sign and which mate's length closes the fragment: a
											// reverse first subtracts log_sense_prob and uses its
											// own length.
											if(f_record.getReadNegativeStrandFlag()) {	
										    	log_match_prob -= log_sense_prob;
										    	readLength = f_record.getReadLength();
									    	} else {
										   		log_match_prob += log_sense_prob;
										   		readLength = s_record.getReadLength();
									    	}
										    int refseq_len = RefTranscript.getSeq(RefTranscript.getIndex(f_record.getReferenceName())).length;
										    int frag_len = Math.abs(f_record.getAlignmentStart() - s_record.getAlignmentStart()) 
									            + readLength;
										    // Without poly-A the fragment is capped at the
										    // transcript length, and the effective length counts
										    // start positions. A 1000-base transcript with a
										    // 200-base fragment gives 801, while a 1200-base
										    // fragment is capped to 1000 and gives 1. With poly-A
										    // the transcript length is used.
										    int effective_length = 1;
										    if(!Test.isPolyA()) {
										    	if(frag_len > refseq_len) {
										    	    frag_len = refseq_len;
										    	}
										    	effective_length = refseq_len - frag_len + 1;
										    } else if(Test.isPolyA()) {
										    	effective_length = refseq_len;				    		
										    }
										    // Slot score: log fragment-length probability, plus
										    // log of one over the effective length, plus both
										    // mates' match terms and the strand term.
										    MapInfo.setMatchProb(read_count, ref_count, Math.log(QualSubst.getFragProb(frag_len, refseq_len)) + 
								        	    Math.log(1.0 / effective_length) + log_match_prob);
								            ref_count++;
									    }
								    }
									if(f_record.getReadUnmappedFlag() || tmp_flag == 1) {
										continue; 
									} else {
										//first segment mapped without a concordant mate
									    int refseq_len = RefTranscript.getSeq(RefTranscript.getIndex(f_record.getReferenceName())).length;
									    int effective_length = 1;
									    if(!Test.isPolyA()) {
									    	if(refseq_len < f_record.getReadLength()) {
									    		effective_length = 1;
									    	} else {						    		
									    		effective_length = refseq_len - f_record.getReadLength() + 1;
									    	}	
									    } else if(Test.isPolyA()) {
									    	effective_length = refseq_len;				    		
									    }
									    ExAlignment.newExAlignment(f_record, f_record.getReadString(), f_record.getBaseQualityString());
									    double log_match_prob
									       = QualSubst.calc_match_prob(ExAlignment.getRefString(), ExAlignment.getReadSeq(),
											   ExAlignment.getReadQual(), ExAlignment.getReadState());
									    log_match_prob += QualSubst.calc_match_prob("", f_record.getReadLength());
									    if(f_record.getReadNegativeStrandFlag()) {
										    log_match_prob -= log_sense_prob;
									    } else {
										    log_match_prob += log_sense_prob;
									    }
									    MapInfo.setMatchProb(read_count, ref_count, v1 
											   + Math.log(1.0 / effective_length) + log_match_prob);	
									    ref_count++;
								    }
							    }
							    for(int j = 0; j < s_size; j++) {
									boolean tmp_flag = false;
									SAMRecord s_record = s_mapped.get(j);
									for(int i = 0; i < f_size; i++) {
										SAMRecord f_record = f_mapped.get(i);
										if(isUnmapped(f_record, s_record)) {
											tmp_flag = true;
											break;
										} else if(isMapped(f_record, s_record)) {
											tmp_flag = true;											
											continue; //handled earlier
										}
									}
									if(s_record.getReadUnmappedFlag() || tmp_flag == true) {
										continue; //handled earlier
									} else {
										//second segment mapped without a concordant mate
								  		int refseq_len = RefTranscript.getSeq(RefTranscript.getIndex(s_record.getReferenceName())).length;
								  		int effective_length = 1;
								  		if(!Test.isPolyA()) {
								  			if(refseq_len < s_record.getReadLength()) {
								  				effective_length = 1;
								  			} else {
								  				effective_length = refseq_len - s_record.getReadLength() + 1;
								  			}
								  		} else if(Test.isPolyA()) {
								  			effective_length = refseq_len;				    		
								  		}
								  		ExAlignment.newExAlignment(s_record, s_record.getReadString(), s_record.getBaseQualityString());
								  		double log_match_prob
								  		= QualSubst.calc_match_prob(ExAlignment.getRefString(), ExAlignment.getReadSeq(),
								  				ExAlignment.getReadQual(), ExAlignment.getReadState());
								  		log_match_prob += QualSubst.calc_match_prob("", s_record.getReadLength());
								  		// For a lone second segment the strand term has the
								  		// opposite sign to the first-segment case: reverse adds
								  		// log_sense_prob and forward subtracts it.
								  		if(s_record.getReadNegativeStrandFlag()) {
								  			log_match_prob += log_sense_prob;
								  		} else {
								  			log_match_prob -= log_sense_prob;
								  		}
								  		MapInfo.setMatchProb(read_count, ref_count, v1 
                                          + Math.log(1.0 / effective_length) + log_match_prob);	
								  		ref_count++;
									}	 
							    }
						    }
						    // The end record exists only to get the last group scored, so the loop
						    // stops here and never gathers it.
						    if(samRecord == endRecord) {
						    	break;
						    }
						    //Reset variables
						    clearMaps(f_map, s_map, f_mapped, s_mapped);
							// The emptied collections start the new group with this record.
							// read_count then rises once per scored group, keeping group indexes
							// in step with initSam.
							key1 = createSamRecordKey(samRecord);
						    if(isFirst) {						
							    f_map.add(key1);
							    f_mapped.add(samRecord);
						    } else {
							    s_map.add(key1);
							    s_mapped.add(samRecord);
						    }
                            //You have done with a read_count. So increment here
						    read_count++;
						}
				    }
				}				
					//END OF PAIRED
			} //END OF WHILE LOOP
			// The end record has set the last pair's noise probability; with no record read, this
			// sets the first one.
			if(Test.isPaired()) {					
				//noise probability of the last pair
				double v1;				
				double v2;
				v1 = Math.log(MIN_FRAG_DIST_PROB);
				v2 = Math.log(MIN_FRAG_DIST_PROB);
				double log_noise_prob = 0.0;
			    log_noise_prob += v1;
			    log_noise_prob += v2;
			    log_noise_prob += QualSubst.calc_match_prob("*", (int)QualSubst.getFragMean());
			    log_noise_prob += QualSubst.calc_match_prob("*", (int)QualSubst.getFragMean());
			    MapInfo.setNoiseProb(read_count, log_noise_prob);									 
			}
		} finally {
			sfr.close();
		}		
	}

}
