/*
 * Helpers for a TCR demultiplexing run: finding input files under a folder, reading a two-column
 * barcode CSV, choosing close barcode keys, making the output folder, writing the run summary and
 * re-reading paired FASTQ output to check it. Several methods read or change static state on
 * TCR_Demultiplex (TAGS, usedNames, summaryData, ALLOWED_FILE_FORMATS, tag_Length,
 * theCurrentTime). listFilesForFolder appends into the shared static list below. verify reopens
 * the files at its writers' paths, so it checks only what has reached disk when it is called.
 */
package com.talnoren.ICELL8_TCR_demultiplex;

import htsjdk.BasicFastqWriter;
import htsjdk.samtools.fastq.FastqReader;
import htsjdk.samtools.fastq.FastqRecord;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.commons.lang3.StringUtils;

public class FileUtils
{
	
	public static final String OUTPUT_DIRECTORY = "OutputFiles";
	private static final String SUMMARY_FILE_NAME = "Results Summary.txt";
	/**
	 * Static and never cleared here, so every call to listFilesForFolder appends to the same list;
	 * scanning the same folder twice lists its files twice.
	 */
	public static ArrayList<File> allDataFilesToBeProcessed = new ArrayList<File>();
	

	/**
	 * Opens a reader for the given file, decompressing it when the name ends in "gz".
	 * @param file, File input file
	 * @return BufferedReader, or null if the file could not be opened
	 */
	public static BufferedReader getReader(File file)
	{
		BufferedReader in = null;
		// Any name ending in those two letters is treated as gzip, e.g. "reads.fastq.gz". On
		// failure the trace is printed and null is returned, so callers must handle null.
		if (file.getName().endsWith("gz"))
		{
			try
			{
				in = new BufferedReader(new InputStreamReader(new GZIPInputStream(new FileInputStream(file))));
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			try
			{
				in = new BufferedReader(new FileReader(file));
			}
			catch (FileNotFoundException e)
			{
				e.printStackTrace();
			}
		}
		return in;
	}
	
	
	/**
	 * Loads the whole file into memory. Only IOException is caught, so a null reader from
	 * getReader makes readLine throw NullPointerException. After an IOException the lines read so
	 * far are returned and the reader stays open.
	 */
	private static List<String> getLines(File file)
	{
		List<String> lines = new ArrayList<String>();
		BufferedReader in = getReader(file);
		String line = null;
		try
		{
			while ((line = in.readLine()) != null)
			{
				lines.add(line);
			}
			in.close();
			return lines;
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return lines;
	}
	
	
	/**
	 * Insertion sort done in place on the given list, which is also returned. Only the file names
	 * are compared, lower-cased, so folders do not affect order. Because the shift needs a strict
	 * greater-than, equal names keep their order. Example: ["b.fq", "A.fq"] compares "b.fq" with
	 * "a.fq", shifts, and gives ["A.fq", "b.fq"].
	 */
	private static ArrayList<File> sortFilesToAlphabeticalOrder(ArrayList<File> allDataFilesToBeProcessed)
	{
		for (int itemsSorted = 1; itemsSorted < allDataFilesToBeProcessed.size(); itemsSorted++)
		{
			File temporaryFile = allDataFilesToBeProcessed.get(itemsSorted);
			int location = itemsSorted - 1;
			while (location >= 0 && allDataFilesToBeProcessed.get(location).getName().toLowerCase().compareTo(temporaryFile.getName().toLowerCase()) > 0)
			{
				allDataFilesToBeProcessed.set(location + 1, allDataFilesToBeProcessed.get(location));
				location--;
			}
			allDataFilesToBeProcessed.set(location + 1, temporaryFile);
		}
		return allDataFilesToBeProcessed;
	}
	
	
	/**
	 * Returns the key with the smallest Levenshtein distance, skipping the invalid and temp tags.
	 * With strict less-than, a tie keeps the earlier key. Example: "ACGT" against ["ACGA", "TTTT"]
	 * gives distances 1 and 4, so "ACGA". If no key is compared, the index stays -1 and get throws
	 * IndexOutOfBoundsException.
	 */
	public static String findClosestKey(String searchKey, List<String> keySet)
	{
		int minDistance = Integer.MAX_VALUE;
		int keySetMatchIndex = -1;
		int keySetSize = keySet.size();
		for (int i = 0; i < keySetSize; i++)
		{
			String key = keySet.get(i);
			// ignore the temp or invalid strings
			if (!key.equals(TCR_Demultiplex.TAGS.get(TCR_Demultiplex.INVALID)) && !key.equals(TCR_Demultiplex.TAGS.get(TCR_Demultiplex.TEMP)))
			{
				int distance = StringUtils.getLevenshteinDistance(searchKey, key);
				if (distance < minDistance)
				{
					minDistance = distance;
					keySetMatchIndex = i;
				}
			}
		}
		return keySet.get(keySetMatchIndex);
	}


	/**
	 * A path with no parent part, such as new File("reads.fq"), has a null parent. getAbsolutePath
	 * then throws, the catch prints it, and "" is returned, which the callers below treat as not
	 * found.
	 */
	private static String getCurrentDirectory(File file)
	{
		File parentFile = null;
		String nameofCurrentDirectory = "";
		try
		{
			parentFile = file.getParentFile();
			nameofCurrentDirectory = parentFile.getAbsolutePath();
			if (file.exists())
			{
				System.out.println("Parent file path: " + nameofCurrentDirectory);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return nameofCurrentDirectory;
	}
	
	
	public static String generateSubDirectoryName(File readInTheParentDirectory)
	{
		String parentDirectory = getCurrentDirectory(readInTheParentDirectory);
		if (parentDirectory.isEmpty())
		{
			System.out.print("Sorry, but I was unable to find the file" + readInTheParentDirectory.getAbsolutePath());
			// Exits with status 0 even though the file was not found.
			System.exit(0);
		}
		return parentDirectory + File.separator + FileUtils.OUTPUT_DIRECTORY;
	}
	
	/**
	 * Returns the folder only when this call creates it. If it already exists the method returns
	 * null. result records only that mkdir did not throw; its boolean return is not checked.
	 */
	public static File generateSubDirectory(File readInTheParentDirectory)
	{
		String parentDirectory = getCurrentDirectory(readInTheParentDirectory);
		if (parentDirectory.isEmpty())
		{
			System.out.print("Sorry, but I was unable to find the file" + readInTheParentDirectory.getAbsolutePath());
			System.exit(0);
		}
		File theDir = new File(parentDirectory + File.separator + FileUtils.OUTPUT_DIRECTORY);
		if (!theDir.exists())
		{
			System.out.println("creating directory: " + theDir.getName());
			boolean result = false;
			try
			{
				theDir.mkdir();
				result = true;
			}
			catch (Exception e)
			{
				System.out.println("Sorry I was unable to create the directory");
				System.exit(0);
			}
			if (result)
			{
				System.out.println("DIR created");
				return theDir;
			}
		}
		return null;
	}
	
	
	/**
	 * The given file is taken as a folder. The summary is named from theCurrentTime plus "_Results
	 * Summary.txt", and FileWriter overwrites any earlier content. Each entry is written on its
	 * own line.
	 */
	public static void writeArrayToFile(File file, ArrayList<String> theData)
	{
		BufferedWriter bw = null;
		try
		{
			File outputFile = new File(file + File.separator + TCR_Demultiplex.theCurrentTime + "_" + SUMMARY_FILE_NAME);
			// if file doesnt exist, then create it
			if (!outputFile.exists())
			{
				outputFile.createNewFile();
			}
			FileWriter fw = new FileWriter(outputFile);
			bw = new BufferedWriter(fw);
			for (int i = 0; i < theData.size(); i++)
			{
				bw.write(theData.get(i));
				bw.newLine();
			}
			bw.flush();
			bw.close();
		}
		catch (IOException ioe)
		{
            System.out.println("Error in writing the summary file to disk: "+ioe);
			ioe.printStackTrace();
		}
		finally
		{
			// bw may already be closed by the try block; closing a BufferedWriter again does
			// nothing, so this matters only when an exception skipped that close.
			try
			{
				if (bw != null)
				bw.close();
			}
			catch (Exception ex)
			{
                System.out.println("Error in closing the BufferedWriter: "+ex);
			}
		}
	}


	/**
	 * Recursion goes into every subfolder. The returned lists are ignored because each call adds
	 * to the same static list. listFiles gives null when the argument is not a readable folder,
	 * and the loop then throws NullPointerException. The list is sorted again at each folder
	 * level.
	 */
	public static ArrayList<File> listFilesForFolder(final File folder)
	{
		for (final File fileEntry : folder.listFiles())
		{
			if (fileEntry.isDirectory())
			{
				listFilesForFolder(fileEntry);
			}
			else
			{
				if (allowedFormat(fileEntry))
				{
					allDataFilesToBeProcessed.add(fileEntry);
				}
			}
		}
		return sortFilesToAlphabeticalOrder(allDataFilesToBeProcessed);
	}


	/**
	 * The extension starts at the last dot and includes it, so "s.fastq.gz" is checked as ".gz".
	 * pos > 0 leaves names with no dot, or only a leading dot, with a null extension.
	 */
	static boolean allowedFormat(File file)
	{
		boolean formatOK = false;
		String fileName = file.getName();
		String extension = null;
		int pos = fileName.lastIndexOf(".");
		if (pos > 0)
		{
			extension = fileName.substring(pos, fileName.length());
		}
		if (TCR_Demultiplex.ALLOWED_FILE_FORMATS.containsKey(extension))
		{
			formatOK = true;
		}
		return formatOK;
	}


	/**
	 * check that each names pair has a unique naming scheme
	 * @param file
	 * @param secondFile
	 * @return boolean, false if current file name has already been encountered
	 */
	public static boolean namesNotYetUsed(File file, File secondFile)
	{
		boolean nameNotFound = true;
		if (TCR_Demultiplex.usedNames.contains(file.getName()))
		{
			nameNotFound = false;
		}
		TCR_Demultiplex.usedNames.add(file.getName());
		if (TCR_Demultiplex.usedNames.contains(secondFile.getName()))
		{
			nameNotFound = false;
		}
		else
		{
			TCR_Demultiplex.usedNames.add(secondFile.getName());
		}
		return nameNotFound;
	}
	
	
	/**
	 * Each entry is [first column, second column]; later columns are dropped, e.g. "A1,ACGTACGT"
	 * gives ["A1", "ACGTACGT"]. Any error, including a missing file, exits with status 1.
	 */
	public static List<List<String>> getBarcodeList(File listOfBarcodes)
	{
		List<List<String>> barcodeList = new ArrayList<List<String>>();
		try (FileReader fReader = new FileReader(listOfBarcodes);
				BufferedReader bReader = new BufferedReader(fReader))
		{
			String line = null;
			bReader.readLine(); // skip the header line, as confirmCSVFormat does
			while ((line = bReader.readLine()) != null)
			{
				String[] parts;
				List<String> currentLine = new ArrayList<String>();
				// Every line after the header becomes an entry; a line with no comma throws,
				// which ends the program through the catch below.
				parts = line.split(",");
				currentLine.add(parts[0]);
				currentLine.add(parts[1]);
				barcodeList.add(currentLine);
			}
			return barcodeList;
		}
		catch (Exception e)
		{
			System.err.println("Somekind of IO reading file error: " + e);
			System.exit(1);
		}
		return barcodeList; // should never actually be encountered since system will exit with code 1
	}
	
	
	/**
	 * Only the first line after the header is checked. A header-only file gives a null line, and a
	 * line with one field fails on parts[1]. Both errors are caught and return false. split drops
	 * trailing empty fields, so "A1," has one part. The second field's length must equal
	 * tag_Length.
	 */
	public static boolean confirmCSVFormat(File barcodeFile)
	{
		boolean fileFormatOKFlag = true;
		try (FileReader fReader = new FileReader(barcodeFile);
				BufferedReader bReader = new BufferedReader(fReader))
		{
			String line = null;
			line = bReader.readLine(); // grab the header line
			line = bReader.readLine(); // grab an example barcode line for to verify the format is correct
			String[] parts;
			parts = line.split(",");
			if (parts.length != 2)
			{
				fileFormatOKFlag = false;
			}
			if (parts[1].length() != TCR_Demultiplex.tag_Length)
			{
				fileFormatOKFlag = false;
			}
		}
		catch (Exception e)
		{
			fileFormatOKFlag = false;
		}
		return fileFormatOKFlag;
	}
	
	
	/**
	 * Everything from the first dot is dropped, then, with hasPrefix, everything up to the first
	 * underscore. "run1_sampleA.R1.fastq" with true gives "sampleA". With hasPrefix and no
	 * underscore, parts[1] throws.
	 */
	public static String fileNameCleanUP(String fileName, boolean hasPrefix)
	{
		String cleanedName = "";
		String[] parts;
		parts = fileName.split("\\.");
		String noExtension = parts[0];
		if (hasPrefix)
		{
			parts = noExtension.split("_", 2);
			cleanedName = parts[1];
		}
		else
		{
			cleanedName = noExtension;
		}
		return cleanedName;
	}
	
	
	/**
	 * First compares the writers' own counts, then re-reads both files in step to check each pair
	 * with arePairedCorrectly. Every failure is printed and added to summaryData; a clean pair
	 * adds one "Verified OK" line.
	 */
	public static boolean verify(BasicFastqWriter firstWriter, BasicFastqWriter secondWriter)
	{
		boolean correct = true;
		
		if (firstWriter.getNumberWritten() != secondWriter.getNumberWritten())
		{
			System.err.println("Error: Number of expected records do not match for " + firstWriter.getPath() + "\tand\t" + secondWriter.getPath());
			correct = false;
			TCR_Demultiplex.summaryData.add("Error: Number of expected records do not match for " + firstWriter.getPath() + " and " + secondWriter.getPath());
		}
		
		FastqReader readerRead1 = new FastqReader(new File(firstWriter.getPath()));
		FastqReader readerRead2 = new FastqReader(new File(secondWriter.getPath()));
		
		int read1ReadCount = 0;
		int read2ReadCount = 0;
		
		// The loop is driven by the second file and takes one record from the first for each. Both
		// counters advance together, so the counts compared below are the second file's record
		// count.
		for (FastqRecord barcodeRead : readerRead2)
		{
			FastqRecord dataRead = readerRead1.next();
			if (!TCR_Demultiplex.arePairedCorrectly(barcodeRead, dataRead))
			{
				System.err.println("Error: records seem not to be properly paired in the final output: " + barcodeRead + "\nand\n"
						+ dataRead);
				correct = false;
				TCR_Demultiplex.summaryData.add("Error: records seem not to be properly paired in the final output: " + barcodeRead + "\nand\n"
						+ dataRead);
			}
			read1ReadCount++;
			read2ReadCount++;
		}
		
		readerRead1.close();
		readerRead2.close();
		
		if (read1ReadCount != read2ReadCount)
		{
			System.err.println("Error: Number of written records does not match for " + firstWriter.getPath() + " and " + secondWriter.getPath());
			TCR_Demultiplex.summaryData.add("Error: Number of written records does not match for " + firstWriter.getPath() + " and " + secondWriter.getPath());
			correct = false;
		}
		
		if (read1ReadCount != firstWriter.getNumberWritten())
		{
			System.err.println("Error: Expected to find " + firstWriter.getNumberWritten() + " records in " + firstWriter.getPath() + " but only found " + read1ReadCount);
			TCR_Demultiplex.summaryData.add("Error: Expected to find " + firstWriter.getNumberWritten() + " records in " + firstWriter.getPath() + " but only found " + read1ReadCount);
			correct = false;
		}
		
		if (read2ReadCount != secondWriter.getNumberWritten())
		{
			System.err.println("Error: Expected to find " + secondWriter.getNumberWritten() + " records in " + secondWriter.getPath() + " but only found " + read2ReadCount);
			TCR_Demultiplex.summaryData.add("Error: Expected to find " + secondWriter.getNumberWritten() + " records in " + secondWriter.getPath() + " but only found " + read2ReadCount);
			correct = false;
		}
		
		if (correct)
		{
			TCR_Demultiplex.summaryData.add("Verified OK:\t" + firstWriter.getPath() + "\tand\t" + secondWriter.getPath());
		}
		
		return correct;
	}
}
