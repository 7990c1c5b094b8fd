/*
 * Splits paired FASTQ reads into per-barcode FASTQ files by matching a fixed window of each Read2
 * sequence against barcodes loaded from a CSV file. main validates the arguments in either
 * single-pair mode or directory mode, stores the settings in static fields, and calls initialize
 * to load the barcode list and start the summary. It then hands off to batchBarcodes, either
 * directly or once per file pair through batchFiles. batchBarcodes feeds at most MAX_OPEN_FILES
 * barcodes at a time into the shared TAGS map and calls work, which opens writers, routes each
 * read pair and appends record counts to summaryData. Reads that no barcode in one batch matched
 * become the input of the next batch.
 */
package com.talnoren.ICELL8_TCR_demultiplex;

import htsjdk.BasicFastqWriter;
import htsjdk.samtools.fastq.FastqReader;
import htsjdk.samtools.fastq.FastqRecord;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.StringTokenizer;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;

/**
 * All settings and the barcode tables are static fields that main sets and that the batch and
 * writer methods read.
 */
public class TCR_Demultiplex {
	
	
	private final static double VERSION = 1.01;
	private final static String WHITE_SPACE = " ";
	private final static String SET_DIRECTORY = "RESULTS_DIRECTORY";
	/**
	 * Caps how many barcodes one pass over the reads handles; work opens two writers per barcode
	 * plus two for unmatched reads, so a full pass of 400 barcodes holds 802 output files open.
	 */
	private final static int MAX_OPEN_FILES = 400;
	private final static float LOAD_FACTOR = 0.75f; 
	
	/**
	 * Name of the unmatched-read output of the final batch; these are the only unmatched files
	 * kept after the run.
	 */
	public final static String INVALID = "INVALID";
	
	/**
	 * Prefix for the unmatched-read files of non-final batches, numbered by batch (TEMP1, TEMP2,
	 * ...); each is re-read as input by the next batch and deleted at the end.
	 */
	public final static String TEMP = "TEMP";
	
	/**
	 * Extensions accepted as FASTQ input, filled in by the static block below.
	 */
	public static final Map<String, String> ALLOWED_FILE_FORMATS = new HashMap<String, String>();
	
	/**
	 * Set by -s: progress is echoed to the console and summaryData is written to the output
	 * directory at the end of main.
	 */
	private static boolean summaryON = false;
	
	/**
	 * Maximum edit distance for a barcode to count as matched: 0 means exact matching, and -a
	 * raises it to 1.
	 */
	private static int allowedDistance = 0;
	
	private static File workingDirectory;
	
	/**
	 * One-based start of the barcode window in each Read2 sequence; work subtracts 1 before
	 * calling substring.
	 */
	private static int start_Position_For_Tag_Sequence = 1; // default to the beginning
	
	/**
	 * Number of barcode bases read from each Read2 sequence, set by the second value of -b.
	 */
	static int tag_Length = 10; // default to 10
	
	/**
	 * Every barcode entry from the CSV, each a list whose element 0 becomes a TAGS key and element
	 * 1 a TAGS value; batchBarcodes slices it into batches by index.
	 */
	public static List<List<String>> ALL_TAGS = new ArrayList<List<String>>(); // get the tag info from the CSV file

	/**
	 * Lines of the run log, collected across all batches and file pairs; written out at the end
	 * only with -s, or at once by printSummaryAndExit.
	 */
	public static ArrayList<String> summaryData = new ArrayList<String>();
	
	/**
	 * Captured once when the class loads, so the summary header shows the start time of the run.
	 */
	public static Calendar rightNow = Calendar.getInstance();
	
	public static String theCurrentTime;
	
	public static List<String> usedNames = new ArrayList<String>();
	
	static 	{
		
		ALLOWED_FILE_FORMATS.put(".gz", "Gzip1");
		ALLOWED_FILE_FORMATS.put(".gzip", "Gzip2");
		ALLOWED_FILE_FORMATS.put(".fq", "Fastq1");
		ALLOWED_FILE_FORMATS.put(".fastq", "Fastq2");
		
	}

	/**
	 * Barcodes of the current batch plus one unmatched-read entry whose key and value are the same
	 * name; cleared and refilled for each batch. Keys name the output files, while values are what
	 * reads are matched against and what the writers are stored under.
	 */
	public static Map<String, String> TAGS;

	
	
	
	/**
	 * Reads the arguments by position: when the first argument is a directory, the order is
	 * directory, CSV, output directory, then options; when it is a file, the order is Read1,
	 * Read2, CSV, output directory, then options. Each failed check prints help and exits with
	 * status 0. Options may appear in any order after the required paths, and -b also consumes the
	 * argument that follows it.
	 */
	public static void main(String[] args) {
		
		File read1;
		File read2 = null;
		File barcodeListCSV = null;
		
		// Up to 8 arguments fit: four paths in file mode, plus -a, -s, and -b with its value.
		if (args.length == 0 || args.length> 8) {
			printHelpAndExit();
		}
		
		if (args[0].equalsIgnoreCase("-help") || args[0].equalsIgnoreCase("-h")) {
			printHelpAndExit();
		}
		
		
		read1 = new File(args[0]);
		
		if (!read1.exists()) {
			System.err.println("The file for Read1 cannot be found.");
			printHelpAndExit();
		}
		
		// Directory mode: every FASTQ file found under the directory is paired and processed.
		if (read1.isDirectory()) {
			if (args.length>1) {
				
				// need the CSV file with the barcodes in it
				barcodeListCSV = new File(args[1]);
				
				if (!barcodeListCSV.exists()) {
					System.err.println("The barcode file cannot be found.");
					printHelpAndExit();
				}
				
				// now need to know where to save the results
				if (args.length>2) {
					workingDirectory = new File(args[2]);
					
					if (!workingDirectory.isDirectory()) {
						System.err.println("The third input must be a directory.");
						printHelpAndExit();
					}
					
					if (args.length>3) {
						// look for additional optional settings
						
						for (int i=3; i<args.length; i++) {
							if (args[i].equalsIgnoreCase("-allow") || args[i].equalsIgnoreCase("-a")) {
								allowedDistance = 1;
							}
							if (args[i].equalsIgnoreCase("-summary") || args[i].equalsIgnoreCase("-s")) {
								summaryON = true;
							}
							// if a barcode setting was found, get it as well
							if (args[i].equalsIgnoreCase("-barcode") || args[i].equalsIgnoreCase("-b")) {
								if (args.length>i+1) {
									
									// Parses the next argument as start,length; for example '-b
									// 5,8' reads 8 bases starting at position 5. A 0 in either
									// field is the parse-failure signal and is rejected below.
									int[] barcodeInfo = barcodePositionFinder(args[i+1]);
									i=i+1; // skip ahead after reading this information
									
									if (barcodeInfo[0] == 0 || barcodeInfo[1] == 0) {
										System.err.println("You must provide valid position information for the barcode.");
										printHelpAndExit();
									} else {
										start_Position_For_Tag_Sequence = barcodeInfo[0];
										tag_Length = barcodeInfo[1];		
									}	
								} else {
									System.err.println("You must provide position information for the barcode.");
									printHelpAndExit();
								}
								
							}	
						}
					}
					
				} else {
					System.err.println("You must provide an output directory.");
					printHelpAndExit();
				}
			} else {
				System.err.println("You must provide a CSV file containing the selected barcodes.");
				printHelpAndExit();	
			}
			
			// Options are parsed before this point, so the CSV check and initialize see the final
			// settings; initialize then receives the directory as both reads, and the equal names
			// make it log a directory run.
			if (! FileUtils.confirmCSVFormat(barcodeListCSV)) {
				System.err.println("Either the barcode list is not in CSV format or the length of the barcodes differs from the provided value.");
				printHelpAndExit();
			}
			
			// call the initialization function to set things up
			initialize(read1,read1,barcodeListCSV);
			
			// now start the work through the files
			// get a list of files to be used
			
			ArrayList<File> filesToBeDemultiplexed = new ArrayList<File>(FileUtils.listFilesForFolder(read1));
			// now assign to set directories
			batchFiles(filesToBeDemultiplexed,workingDirectory);
			// if the summary option was turned on, send the contents of this to file
			if (summaryON) {FileUtils.writeArrayToFile(workingDirectory,summaryData);}
			
			
		} else {
			// else condition of read 1 not being a directory
			
			if (args.length>1) {
				// a second file was provided
				// verify that if so, it is a file and not a directory
				
				read2 = new File(args[1]);
				
				if (!read2.exists()) {
					System.err.println("The file for Read2 cannot be found.");
					printHelpAndExit();
				}
				
				// Only the first argument may be a directory; Read2 must be a single file.
				if (read2.isDirectory()) {
					System.err.println("Read2 can only be a direct path to a FASTq file.");
					printHelpAndExit();
				}
				
				// proceeding to barcode file check
				if (args.length>2) {
	
					// need the CSV file with the barcodes in it
					barcodeListCSV = new File(args[2]);
					
					if (!barcodeListCSV.exists()) {
						System.err.println("The barcode file cannot be found.");
						printHelpAndExit();
					}
					
					// now need to know where to save the results
					if (args.length>3) {
						workingDirectory = new File(args[3]);
						
						if (!workingDirectory.isDirectory()) {
							System.err.println("The fourth input must be a directory.");
							printHelpAndExit();
						}
						
						
						if (args.length>4) {
							// look for additional optional settings
							
							for (int i=4; i<args.length; i++) {
								if (args[i].equalsIgnoreCase("-allow") || args[i].equalsIgnoreCase("-a")) {
									allowedDistance = 1;
								}
								if (args[i].equalsIgnoreCase("-summary") || args[i].equalsIgnoreCase("-s")) {
									summaryON = true;
								}
								// if a barcode setting was found, get it as well
								if (args[i].equalsIgnoreCase("-barcode") || args[i].equalsIgnoreCase("-b")) {
									if (args.length>i+1) {
										
										int[] barcodeInfo = barcodePositionFinder(args[i+1]);
										i=i+1; // skip ahead after reading this information
										
										if (barcodeInfo[0] == 0 || barcodeInfo[1] == 0) {
											System.err.println("You must provide valid position information for the barcode.");
											printHelpAndExit();
										} else {
											start_Position_For_Tag_Sequence = barcodeInfo[0];
											tag_Length = barcodeInfo[1];		
										}	
									} else {
										System.err.println("You must provide position information for the barcode.");
										printHelpAndExit();
									}
									
								}	
							}
						}
						 
					} else {
						System.err.println("You must provide an output directory.");
						printHelpAndExit();
					}
									
				} else {
					System.err.println("You must provide a CSV file containing the selected barcodes.");
					printHelpAndExit();		
				}
				
				
			
			} else {
				System.err.println("You need to provide a second input file.");
				printHelpAndExit();
			}
			
			// at this point mandatory files are confirmed present but Read1 and Read2 are verified to be different files
			
			if (read1.getName().equals(read2.getName())) {
				// Only the file names are compared, so files with the same name in different
				// folders are rejected too; a distinct pair is also what sends initialize down its
				// two-file branch.
				System.err.println("The two files are the same - they need to be different.");
				printHelpAndExit();
			}
			
			// check that the files are in a FastQ format
			
			if (! FileUtils.allowedFormat(read1) || ! FileUtils.allowedFormat(read2)) {
				System.err.println("The input files must be in FastQ format.");
				printHelpAndExit();
			} 
			
			if (! FileUtils.confirmCSVFormat(barcodeListCSV)) {
				System.err.println("Either the barcode list is not in CSV format or the length of the barcodes differs from the provided value.");
				printHelpAndExit();
			}
			
			// call the initialization function to set things up
			
			initialize(read1,read2,barcodeListCSV);

			// now start the work through the files
			batchBarcodes(read1,read2,workingDirectory);		
			
			// if the summary option was turned on, send the contents of this to file
			if (summaryON) {FileUtils.writeArrayToFile(workingDirectory,summaryData);}
			
		} // end of the else clause of the case where read1 is not a directory
	}
	
	
	/**
	 * Splits 'start,length' on the comma and parses both parts: '5,8' gives {5, 8}, while '5',
	 * 'x,8' or an empty string give {0, 0}, which main treats as invalid. Any parts after the
	 * second are ignored.
	 */
	private static int[] barcodePositionFinder(String barcodePosition) {
		
		int[] positionInfo = new int[2];
		
		// take apart the position information
		
		String[] parts = barcodePosition.split(",");

		//	first element should be the position
		
		
		
		 try {
			 positionInfo[0] = Integer.parseInt(parts[0]);
			 positionInfo[1] = Integer.parseInt(parts[1]);
		        
		      }
		      catch (NumberFormatException | ArrayIndexOutOfBoundsException e)
		      {
		    	  	positionInfo[0] = 0;
			        positionInfo[1] = 0;
		      }
		
		return positionInfo;
		
	}
	
	
	/**
	 * Loads the barcode list into ALL_TAGS, creates TAGS for it, and writes the summary header.
	 * Read names that are equal mark a directory run. It must run before batchBarcodes, which
	 * reads ALL_TAGS and TAGS.
	 */
	private static void initialize(File read1, File read2, File barcodeList) {
		
		ALL_TAGS = FileUtils.getBarcodeList(barcodeList);
		TAGS = new HashMap<String, String>(ALL_TAGS.size(),LOAD_FACTOR);
		
		theCurrentTime = getTheTime(rightNow.getTime().toString());
		// set up the summary array
		summaryData.add(new StringBuilder().append("Summary: ").append(
				theCurrentTime).toString());
		summaryData.add("   ");
		summaryData.add("This summary file contains results based on the following request:");
		if (read1.getName().equals(read2.getName())) {
			// doing the job on paired-files in a directory
			summaryData.add(new StringBuilder().append("The folder pointing to the reads was: ").append(
					read1).toString());
			
			// check on the assumption that it is a directory
			if (!read1.isDirectory()) {
				System.out.println("Sorry, but you must provide either a single directory as input or");
				System.out.println("provide the paths to two separate files (Read1 and Read2).");
				System.out.println("You appear to have provided only the path to one file.");
				summaryData.add("Failure: paired files not provided.");
				printSummaryAndExit(workingDirectory,summaryData);
			}
		} else {
			summaryData.add(new StringBuilder().append("The file used for read1 was: ").append(
					read1).toString());

			summaryData.add(new StringBuilder().append("The file used for read2 was: ").append(
					read2).toString());
		}
		
		// Must follow option parsing, since allowedDistance is only final once main has read -a.
		if (allowedDistance>0) {
			summaryData.add("A single base mismatch in the barcodes was permitted.");
		} else {
			summaryData.add("Barcodes were checked for exact matches only.");
		}
		
		summaryData.add("   ");
		summaryData.add("   ");
			
		// Only the console echo depends on -s; the log lines are collected either way.
		if (summaryON) {
			System.out.println("Running...");
		}
		summaryData.add("Running...");
		summaryData.add("  ");
	}
	
	
	/**
	 * Demultiplexes one read pair in passes of at most MAX_OPEN_FILES barcodes, and each pass
	 * reads the unmatched pair written by the pass before it. Example with 950 barcodes: pass 1
	 * uses entries 0-399 and writes TEMP1 files, pass 2 reads TEMP1 with entries 400-799 and
	 * writes TEMP2, and pass 3 reads TEMP2 with entries 800-949 and writes INVALID; TEMP1 and
	 * TEMP2 are then deleted.
	 */
	private static void batchBarcodes(File read1, File read2, File workingDirectory) {
		
		boolean isThisTheLastBatch = false;
		boolean lastBatchDone = false;
		
		int maxBarcodes = ALL_TAGS.size();
		int startCurrentBarcodeBatch = 0;
		int endCurrentBarcodeBatch = MAX_OPEN_FILES;
		
		List<File> unselectedBarcodes = new ArrayList<File>();
		String tempFileNamePrefix = TEMP;
		
		File[] currentFiles = new File[2];
		String[] baseFileNames = new String[2];
		Integer batchCount = 1;
		
		List<String> currentTagBarcodePair;
		
		// set up the files to work with
		currentFiles[0] = read1;
		currentFiles[1] = read2;
		// Base names for the outputs; each output file is <TAGS key>_<base>.fastq in the working
		// directory.
		baseFileNames[0] = FileUtils.fileNameCleanUP(read1.getName(),false);
		baseFileNames[1] = FileUtils.fileNameCleanUP(read2.getName(),false);
		
		// Fewer than 400 barcodes fit in one pass, so that single pass writes straight to INVALID
		// with no batch number.
		if (maxBarcodes < MAX_OPEN_FILES) {
			endCurrentBarcodeBatch = maxBarcodes;
			isThisTheLastBatch = true;
			tempFileNamePrefix = INVALID;
		}
		
		// feed in a batch of barcodes to work with
		
		while (! lastBatchDone) {
			// clear the old barcodes out
			TAGS.clear();
		
			// Loads this pass's slice of ALL_TAGS into TAGS, which initWriters and work read.
			for (int i=startCurrentBarcodeBatch; i<endCurrentBarcodeBatch; i++) {
				currentTagBarcodePair = ALL_TAGS.get(i);
				TAGS.put(currentTagBarcodePair.get(0), currentTagBarcodePair.get(1));
			}
			
			String unselectedBarcodeFileName;
			if (isThisTheLastBatch) {
				unselectedBarcodeFileName = tempFileNamePrefix;
						
			} else {
				unselectedBarcodeFileName = new StringBuilder().append(tempFileNamePrefix).append(batchCount.toString()).toString();
			}
			
			// The unmatched entry maps its name to itself, so it gets a writer and file like a
			// barcode and is also the fallback key that work writes to.
			TAGS.put(unselectedBarcodeFileName,unselectedBarcodeFileName);
			
			
			work(currentFiles,baseFileNames,unselectedBarcodeFileName,workingDirectory);
			
			// update for the next round
			startCurrentBarcodeBatch = startCurrentBarcodeBatch + MAX_OPEN_FILES;
			// The window moves by 400, and the next pass reads the unmatched pair this pass just
			// wrote, so later passes only scan reads that no earlier batch claimed.
			endCurrentBarcodeBatch = endCurrentBarcodeBatch + MAX_OPEN_FILES;
			
			// make the next set of files, in case there are more barcodes to demultiplex
			
			currentFiles[0] = new File(workingDirectory, new StringBuilder().append(unselectedBarcodeFileName).append('_')
					.append(baseFileNames[0]).append(".fastq").toString());
			
			currentFiles[1] = new File(workingDirectory, new StringBuilder().append(unselectedBarcodeFileName).append('_')
					.append(baseFileNames[1]).append(".fastq").toString());
			
			// set up to delete these files later
			unselectedBarcodes.add(currentFiles[0]);
			unselectedBarcodes.add(currentFiles[1]);
			
			// A pass already marked last ends the loop once it has run; the check below can only
			// mark the following pass as last.
			if (isThisTheLastBatch){
				lastBatchDone = true;
			}
				
		
			// When the next window would run past the list, it is cut at the list end and becomes
			// the final, INVALID-named pass.
			if (endCurrentBarcodeBatch>maxBarcodes) {
				endCurrentBarcodeBatch = maxBarcodes;
				isThisTheLastBatch = true;
				tempFileNamePrefix = INVALID;
			} 
			batchCount = batchCount + 1;
		}
			
		
		// clean up the intermediate files, keeping the final pair of unmatched reads
		for (int i=0; i<unselectedBarcodes.size()-2; i++) {
			// The last two entries are the INVALID files written by the final pass, holding reads
			// that matched no barcode; all earlier entries are per-batch leftovers.
			unselectedBarcodes.get(i).delete();
		}

	}
	
	
	/**
	 * Takes the files two at a time in list order, using the first of each pair as Read1 and the
	 * second as Read2. Each pair is run through batchBarcodes into its own RESULTS_DIRECTORY_<n>
	 * folder, with n counting from 1. All pairs share one summaryData list.
	 */
	private static void batchFiles(ArrayList<File> filesToBeDemultiplexed,
			File workingDirectory) {
		Integer setNumber = 0;	
		
		File subDirectory;
		
		// first verify that the list is paired properly
		if (filesToBeDemultiplexed.size()%2 != 0) {
			// An odd count cannot be split into pairs, so the summary is written and the run stops
			// before any output is made.
			System.out.println("Sorry, but the total number of valid files identified is not even.  You must provide a set of paired files.");
			summaryData.add("Sorry, but the total number of valid files identified is not even.  You must provide a set of paired files.");
			printSummaryAndExit(workingDirectory,summaryData);
		}
		
		for (int i=0; i<filesToBeDemultiplexed.size(); i=i+2) {
		setNumber = setNumber + 1;
		
			if (! FileUtils.namesNotYetUsed(filesToBeDemultiplexed.get(i),filesToBeDemultiplexed.get(i+1))) {
				System.err.println(new StringBuilder().append("Error: Looks like either").append(filesToBeDemultiplexed.get(i).getAbsolutePath()).append(" or ")
						.append(filesToBeDemultiplexed.get(i+1)).append(" share the same name with another file in the provided set of directories.").toString());
				
				summaryData.add(new StringBuilder().append("Error: Looks like either").append(filesToBeDemultiplexed.get(i).getAbsolutePath()).append(" or ")
						.append(filesToBeDemultiplexed.get(i+1)).append(" share the same name with another file in the provided set of directories.").toString());
				printSummaryAndExit(workingDirectory,summaryData);	
			}
			
			
		// make a new subdirectory in the parent directory that will hold this set's results
		
		subDirectory = new File(workingDirectory,
				new StringBuilder().append(SET_DIRECTORY).append("_").append(
						setNumber).toString());
		// An existing folder of this name is reused; makeFqFile removes old output files inside
		// it.
		subDirectory.mkdir();
		
			if (summaryON) {
				System.out.println(new StringBuilder().append("The directory: ").append(
						subDirectory).append(" was created").toString());
				
				summaryData.add(new StringBuilder().append("The following files were saved to directory: ")
						.append(subDirectory).toString());
				System.out.println("  ");
				summaryData.add("  ");
			}
		
			batchBarcodes(filesToBeDemultiplexed.get(i),filesToBeDemultiplexed.get(i+1),subDirectory);
		}	
	}
		
		
		

	
	
	
	/**
	 * Reads both files of the pair in step, with Read2 as the barcode read and Read1 as the data
	 * read, and writes each pair either to its barcode's writers or to the writers named by
	 * unusedBarcodes. Writers for every TAGS key are opened before reading and closed afterwards,
	 * then per-file record counts are added to the summary. The Read2 file sets how many records
	 * are read, and Read1 advances once for each.
	 */
	private static void work(File[] currentReadPair, String[] baseFileNames,String unusedBarcodes, File subDirectory) {
		
		Map<String, BasicFastqWriter> read1Demux = initWriters(baseFileNames[0],subDirectory);
		Map<String, BasicFastqWriter> read2Demux = initWriters(baseFileNames[1],subDirectory);
		
		FastqReader readerRead1 = new FastqReader(currentReadPair[0]);
		FastqReader readerRead2 = new FastqReader(currentReadPair[1]);
		
		// Candidates for the nearest-match search, taken from the TAGS values.
		List<String> tagDatabase = new ArrayList<String>();
		tagDatabase.addAll(TAGS.values());
		
		for (FastqRecord barcodeRead : readerRead2) {
			FastqRecord dataRead = readerRead1.next();
			// A header mismatch is only logged; the pair is still routed by its barcode.
			if (!arePairedCorrectly(barcodeRead, dataRead)) {
				System.err.println(new StringBuilder().append("Error: records seem not to be properly paired: ")
						.append(barcodeRead.toString()).append("\nand\n").append(dataRead.toString()).toString());
				
				summaryData.add(new StringBuilder().append("Error: records seem not to be properly paired: ")
						.append(barcodeRead.toString()).append("\nand\n").append(dataRead.toString()).toString());
			}
			
			// The window is cut by two substrings: with start 5 and length 8, substring(4) drops
			// four bases and substring(0, 8) keeps bases 5 to 12. Each Read2 sequence must be at
			// least start-1+length bases long, or substring throws.
			String sequencedBarcode = barcodeRead.getReadString().substring(start_Position_For_Tag_Sequence-1);
			sequencedBarcode = sequencedBarcode.substring(0, tag_Length);
			
			boolean barcodeMatch = false;
			
			// The writer maps are keyed by TAGS values, so a key hit here is an exact barcode
			// match.
			if (read2Demux.containsKey(sequencedBarcode)) {
				barcodeMatch = true;
			} else {
				if (allowedDistance>0) {
					// With -a, the closest candidate is accepted if its Levenshtein distance is at
					// most 1, meaning one substitution, insertion or deletion; the window is then
					// replaced by that barcode so the writer lookup below finds it.
					String closestTag = FileUtils.findClosestKey(sequencedBarcode, tagDatabase);
					if (StringUtils.getLevenshteinDistance(sequencedBarcode, closestTag) <= allowedDistance) {
						barcodeMatch = true;
						sequencedBarcode = closestTag; 
					}
				} // end of upper allowedDistance if
			} // end of else
			
			if (barcodeMatch) {
				read1Demux.get(sequencedBarcode).write(dataRead);
				read2Demux.get(sequencedBarcode).write(barcodeRead);
			} else {
				read1Demux.get(unusedBarcodes).write(dataRead);
				read2Demux.get(unusedBarcodes).write(barcodeRead);
			} // end of barcodeMatch if
		}

		// Copies the entries into a TreeMap so the writers are closed and checked in sorted key
		// order.
		Map<String, String> sortedTAGS = new TreeMap<String, String>();
		
		for (String barcode : TAGS.keySet()) {
			sortedTAGS.put(barcode, TAGS.get(barcode));
		}
		
		// close the writers
		// also verify that the paired files have the same number of records
		
		for (String barcode : sortedTAGS.keySet()) {
			read1Demux.get(TAGS.get(barcode)).close();
			read2Demux.get(TAGS.get(barcode)).close();
			// Runs only after both writers are closed, so each file is complete when checked.
			FileUtils.verify(read1Demux.get(TAGS.get(barcode)), read2Demux.get(TAGS.get(barcode)));
		}
		
		// Add FQ writers to map based on number of records written:
		NavigableMap<String,String> outSummary = new TreeMap<String,String>();
		// The key is 'Read2 path<TAB>count' and the value is the barcode, so the TreeMap orders
		// rows by the text of the Read2 path.
		for (String barcode : read2Demux.keySet()) {
			outSummary.put(new StringBuilder().append(read2Demux.get(barcode).getPath()).append("\t")
					.append(read2Demux.get(barcode).getNumberWritten()).toString(), barcode);
		}
		
		if (summaryON) {
			System.out.println();
			System.out.println("Summary:");
		}
		summaryData.add("  ");
		
		if (summaryON) {
			System.out.println("Barcode\tFile: Read1\t\tFile: Read2\tNumber_of_Records");
		}
			summaryData.add("Barcode\tFile: Read1\t\tFile: Read2\tNumber_of_Records");
		// Per-file rows are printed and logged only with -s; the header line above is logged in
		// every case.
		if (summaryON) {
			for (String key: outSummary.keySet()) {
				System.out.println(new StringBuilder().append(outSummary.get(key)).append("\t")
						.append(read1Demux.get(outSummary.get(key)).getPath()).append("\t\t").append(key).toString());
				summaryData.add(new StringBuilder().append(outSummary.get(key)).append("\t")
						.append(read1Demux.get(outSummary.get(key)).getPath()).append("\t\t").append(key).toString());
			}
		}
		
		summaryData.add("\n");
		
		readerRead1.close();
		readerRead2.close();		
	}


	/**
	 * Returns a File for the name in parentFile after deleting any file already there, so reruns
	 * into the same folder replace old outputs.
	 */
	private static File makeFqFile(File parentFile, String fileName) {
		File desiredFile = new File (parentFile,fileName);
		if(desiredFile.exists()){
			desiredFile.delete();
		}
		return desiredFile;
	}

	/**
	 * Opens one writer per TAGS entry for one read side. Each file is named
	 * <key>_<readName>.fastq, but its writer is stored under the entry's value, which is what work
	 * looks up with a read's barcode; for the unmatched entry, key and value are the same.
	 */
	private static Map<String, BasicFastqWriter> initWriters(String readName, File theSubDirectory) {
		Map<String, BasicFastqWriter> writers = new HashMap<String, BasicFastqWriter>();
		File desiredFile;
	
			for (String indexName: TAGS.keySet()) {
				desiredFile = makeFqFile(theSubDirectory, 
						new StringBuilder().append(indexName).append('_').append(readName).append(".fastq").toString());
			
				// makeFqFile has already tried to delete this file, so this only triggers if that
				// deletion did not succeed; the run then stops with status 0.
				if(desiredFile.exists()){
					System.err.println(new StringBuilder().append("Sorry, but ").append(desiredFile).append(" appears to already exist").toString());
					summaryData.add(new StringBuilder().append("Run halted as ").append(desiredFile).append(" appears to already exist").toString());
					System.exit(0);
				}
				writers.put(TAGS.get(indexName), new BasicFastqWriter(desiredFile));
			}
		return writers;
	}


	/**
	 * Compares only the first space-separated token of each header, so 'X:1:2 1:N' and 'X:1:2 2:N'
	 * count as a pair, while any difference in the first token does not. An empty header makes
	 * nextToken throw NoSuchElementException.
	 */
	public static boolean arePairedCorrectly(FastqRecord record1, FastqRecord record2){
		StringTokenizer tokenizer1 = new StringTokenizer(record1.getReadHeader(), WHITE_SPACE);
		StringTokenizer tokenizer2 = new StringTokenizer(record2.getReadHeader(), WHITE_SPACE);
	    return tokenizer1.nextToken().equals(tokenizer2.nextToken());
	  }
	
	
	/**
	 * Prints usage and ends the process with status 0, so each call in main stops the run there.
	 */
	private static void printHelpAndExit(){
		System.out.println();
		System.out.println("SMARTer ICELL8 TCR Demultiplexer v"+VERSION);
		System.out.println("Copyright (c) 2017 Sample Genomics Corp.");
		System.out.println("Usage:");
		System.out.println("");
		System.out.println("	Option1: java -jar ICELL8TCR_Demux.jar path/to/read1 path/to/read2 path/to/barcodefile.csv path/to/savedirectory");
		System.out.println("	Option2: java -jar ICELL8TCR_Demux.jar path/to/Directory_Containing_Reads1_&2 path/to/barcodefile.csv path/to/savedirectory");
		System.out.println("	Note that under option2, all files in the directory that fit the allowed file formats:"); 
		System.out.println("	 .gzip; .gz; .fastq; and .fq will be used.  Program expects the files to be paired and differ in name only");
		System.out.println("	 e.g., by 'R1' or 'R2' designation.");
		System.out.println("	Care should be taken using this feature, ALL VALID files in ALL SUBDIRECTORIES will be");
		System.out.println("	used.  This could be a large number of files, if care is not taken on the choice of directory.");

		System.out.println("");
		System.out.println("	Option3: Options 1 and 2 may additionally be qualified by adding the following settings:");
		System.out.println("	'-allow' or '-a', which will cause the program to allow barcode mismatches of upto 1 base");
		System.out.println("	so as to take advantage of the designed hamming distances within the barcodes.");
		System.out.println("	The default is to require an exact match to the barcode.");
		System.out.println("");
		System.out.println("	'-summary' or '-s', which will cause the program to make a log file as it progresses.");
		System.out.println("	The log file will be saved to the output directory. Additionally, some of the log");
		System.out.println("	information will be printed to the screen as the run progresses to give an indication of status.");
		System.out.println("	The default is to not generate a log file.");
		System.out.println("");
		System.out.println("	'-barcode xx,yy' or '-b xx,yy', which will set the start position and length of the expected barcode.");
		System.out.println("	''xx' and 'yy' should be integers, with 'xx' being the start position in the read");
		System.out.println("	for the barcode and 'yy' being the length of the barcode.");
		System.out.println("	The default assumes the barcode is 10 bases long and starts at position 1 in the read.");
		System.out.println("");
		
		System.out.println("	The optional settings can be listed in any order. However the required files must be provided");
		System.out.println("	in the order stated above");
		
		System.exit(0);
	}
	
	
	/**
	 * Writes all collected summary lines to the given directory and ends with status 0; used for
	 * errors found after initialize has started the summary.
	 */
	private static void printSummaryAndExit(File directoryToUse, ArrayList<String> dataToPrint) {
		FileUtils.writeArrayToFile(directoryToUse, dataToPrint);
		System.exit(0);
	}
	
	
	/**
	 * Returns the text with each ':' replaced by '_', so '12:30:45' becomes '12_30_45'; all other
	 * characters are kept.
	 */
	private static String getTheTime(String calendarTime) {
		
		   char[] ch = calendarTime.toCharArray();
		   
			    for ( int i = 0; i< ch.length; i++ ) {
			    	if (ch[i] == ':') {
			    		ch[i] = '_';
			    	}
			    	
			      } 
			
			    return String.valueOf(ch);
	}
	
}
