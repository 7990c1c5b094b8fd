/*
 * These tests check the demultiplexer end to end by launching it as a separate Java process on
 * small FASTQ pairs and barcode CSVs built in a temporary folder. Each test writes its inputs with
 * pair and csv, passes their paths and any options to run, and then reads back the output folder.
 * names and assertReads check which read names reached each barcode's R1 and R2 files. The
 * TemporaryFolder rule gives every test a fresh root, so fixed names like barcodes.csv and out
 * never clash between tests.
 */
package com.talnoren.ICELL8_TCR_demultiplex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs the demultiplexer in a child JVM, as its users do, on reads and barcodes made here. */
public class TCR_DemultiplexTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The child JVM reuses this JVM's classpath. Stderr is merged into stdout so error messages
	 * can be asserted. All output is read before waitFor, so a full pipe cannot stall the child.
	 * The exit code is ignored; tests judge only the text and the files.
	 */
	private String run(String... args) throws Exception {
		List<String> command = new ArrayList<String>(Arrays.asList("java", "-cp",
				System.getProperty("java.class.path"), TCR_Demultiplex.class.getName()));
		command.addAll(Arrays.asList(args));
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		process.waitFor();
		return output;
	}

	/** Writes a Read1 and a Read2 file; each read is "name:Read2 sequence", and Read1 holds TTTT. */
	private File[] pair(File folder, String base, String read1Suffix, String... reads) throws IOException {
		// Only the Read1 suffix varies (.fastq.gz, .fastq, .fq), while Read2 is always plain
		// .fastq, so each test chooses which input form it covers.
		File[] files = {new File(folder, base + "_R1" + read1Suffix), new File(folder, base + "_R2.fastq")};
		StringBuilder read1 = new StringBuilder(), read2 = new StringBuilder();
		for (String read : reads) {
			// Splitting on ':' means read names and sequences must not contain a colon; parts[1]
			// becomes the Read2 sequence.
			String[] parts = read.split(":");
			read1.append('@').append(parts[0]).append(" 1\nTTTT\n+\nIIII\n");
			// The quality line must match the sequence length, so every base becomes 'I'; for
			// example, ACGT gives IIII.
			read2.append('@').append(parts[0]).append(" 2\n").append(parts[1]).append("\n+\n")
					.append(parts[1].replaceAll(".", "I")).append('\n');
		}
		// Gzip is used when the suffix ends in gz. Closing the stream in try-with-resources writes
		// the gzip trailer before the program reads the file.
		try (OutputStream out = read1Suffix.endsWith("gz") ? new GZIPOutputStream(new FileOutputStream(files[0]))
				: new FileOutputStream(files[0])) {
			out.write(read1.toString().getBytes(StandardCharsets.UTF_8));
		}
		Files.write(files[1].toPath(), read2.toString().getBytes(StandardCharsets.UTF_8));
		return files;
	}

	private File csv(String... rows) throws IOException {
		File file = new File(tmp.getRoot(), "barcodes.csv");
		// A Well,Barcode header precedes the rows, and each row is well,barcode.
		Files.write(file.toPath(), ("Well,Barcode\n" + String.join("\n", rows) + "\n").getBytes(StandardCharsets.UTF_8));
		return file;
	}

	/** The read names in a FASTQ file, in order. */
	private List<String> names(File fastq) throws IOException {
		List<String> names = new ArrayList<String>();
		List<String> lines = Files.readAllLines(fastq.toPath());
		// Records span four lines. The name line loses its '@' and everything from the first
		// space, so "@r1 1" and "@r1 2" both give r1 and R1 and R2 compare equal.
		for (int i = 0; i < lines.size(); i += 4) {
			names.add(lines.get(i).substring(1).split(" ")[0]);
		}
		return names;
	}

	private void assertReads(File out, String barcodeName, String readBase, String... expected) throws IOException {
		assertEquals(Arrays.asList(expected), names(new File(out, barcodeName + "_" + readBase + "_R1.fastq")));
		assertEquals(Arrays.asList(expected), names(new File(out, barcodeName + "_" + readBase + "_R2.fastq")));
	}

	@Test
	public void optionOneSplitsAPairByBarcodeWithTheRestInInvalid() throws Exception {
		// r3 starts with ten Gs, which match neither barcode, and the trailing GT shows that only
		// the first ten Read2 bases are compared by default.
		File[] reads = pair(tmp.getRoot(), "s", ".fastq.gz", "r1:AAAAAAAAAAGT", "r2:CCCCCCCCCCGT", "r3:GGGGGGGGGGGT", "r4:AAAAAAAAAAGT");
		File barcodes = csv("A1,AAAAAAAAAA", "B2,CCCCCCCCCC");
		File out = tmp.newFolder("out");
		run(reads[0].getPath(), reads[1].getPath(), barcodes.getPath(), out.getPath());
		assertReads(out, "A1", "s", "r1", "r4");
		assertReads(out, "B2", "s", "r2");
		assertReads(out, "INVALID", "s", "r3");
		// three pairs and nothing for the CSV's header line
		assertEquals(6, out.list().length);
	}

	@Test
	public void allowLetsOneMismatchThroughButNotTwo() throws Exception {
		// "one" differs from AAAAAAAAAA at position 10 only, and "two" differs at positions 9 and
		// 10.
		File[] reads = pair(tmp.getRoot(), "s", ".fastq", "one:AAAAAAAAACGT", "two:AAAAAAAACCGT");
		File out = tmp.newFolder("out");
		run(reads[0].getPath(), reads[1].getPath(), csv("A1,AAAAAAAAAA", "B2,CCCCCCCCCC").getPath(), out.getPath(), "-a");
		assertReads(out, "A1", "s", "one");
		assertReads(out, "INVALID", "s", "two");
	}

	@Test
	public void barcodeOptionSetsStartAndLength() throws Exception {
		// With -barcode 3,6, bases 3 to 8 of GGACGTACGG are ACGTAC, which matches X1, while
		// ACGTACGGGG gives GTACGG, showing the start is counted from one.
		File[] reads = pair(tmp.getRoot(), "s", ".fq", "in:GGACGTACGG", "atStart:ACGTACGGGG");
		File out = tmp.newFolder("out");
		run(reads[0].getPath(), reads[1].getPath(), csv("X1,ACGTAC").getPath(), out.getPath(), "-barcode", "3,6");
		assertReads(out, "X1", "s", "in");
		assertReads(out, "INVALID", "s", "atStart");
	}

	@Test
	public void summaryIsWrittenToTheOutputFolder() throws Exception {
		File[] reads = pair(tmp.getRoot(), "s", ".fastq", "r1:AAAAAAAAAA");
		File out = tmp.newFolder("out");
		run(reads[0].getPath(), reads[1].getPath(), csv("A1,AAAAAAAAAA").getPath(), out.getPath(), "-s");
		// Only the summary's suffix is fixed here, so the file is found by filtering rather than
		// by its full name.
		File[] summaries = out.listFiles((folder, name) -> name.endsWith("_Results Summary.txt"));
		assertEquals(1, summaries.length);
		String summary = new String(Files.readAllBytes(summaries[0].toPath()), StandardCharsets.UTF_8);
		assertTrue(summary, summary.contains("Verified OK:\t" + new File(out, "A1_s_R1.fastq").getPath()));
		assertTrue(summary, summary.contains("Verified OK:\t" + new File(out, "INVALID_s_R1.fastq").getPath()));
	}

	@Test
	public void barcodesPastTheFirstBatchOfFourHundredAreFound() throws Exception {
		String[] rows = new String[450];
		for (int i = 0; i < rows.length; i++) {
			String digits = Integer.toString(i, 4);
			// Each index is written in base 4, with the digits mapped to ACGT and left-padded with
			// A to ten bases. For example, 10 is "22", which gives AAAAAAAAGG, so all 450 barcodes
			// are distinct.
			rows[i] = "C" + i + "," + ("AAAAAAAAAA" + digits.replace('0', 'A').replace('1', 'C').replace('2', 'G').replace('3', 'T')).substring(digits.length());
		}
		File[] reads = pair(tmp.getRoot(), "s", ".fastq", "early:" + rows[10].split(",")[1], "late:" + rows[420].split(",")[1], "none:TTTTTTTTTT");
		File out = tmp.newFolder("out");
		run(reads[0].getPath(), reads[1].getPath(), csv(rows).getPath(), out.getPath());
		assertReads(out, "C10", "s", "early");
		assertReads(out, "C420", "s", "late");
		assertReads(out, "INVALID", "s", "none");
		// 902 is 450 barcodes plus INVALID, two files each, so a pair is expected even for
		// barcodes with no reads.
		assertEquals(902, out.list().length);
		assertArrayEquals(new String[0], out.list((folder, name) -> name.startsWith("TEMP")));
	}

	@Test
	public void optionTwoDemultiplexesEachPairInTheFolderTree() throws Exception {
		File folder = tmp.newFolder("reads");
		File subfolder = new File(folder, "more");
		subfolder.mkdir();
		pair(folder, "s1", ".fastq", "a:AAAAAAAAAA", "b:CCCCCCCCCC", "c:AAAAAAAAAA");
		pair(subfolder, "s2", ".fastq.gz", "d:CCCCCCCCCC", "e:GGGGGGGGGG");
		File out = tmp.newFolder("out");
		run(folder.getPath(), csv("A1,AAAAAAAAAA", "B2,CCCCCCCCCC").getPath(), out.getPath());
		// Results folders are numbered, and this test expects the top folder's pair to be numbered
		// before the subfolder's.
		File first = new File(out, "RESULTS_DIRECTORY_1"), second = new File(out, "RESULTS_DIRECTORY_2");
		assertReads(first, "A1", "s1", "a", "c");
		assertReads(first, "B2", "s1", "b");
		assertReads(first, "INVALID", "s1");
		assertReads(second, "A1", "s2");
		assertReads(second, "B2", "s2", "d");
		assertReads(second, "INVALID", "s2", "e");
	}

	@Test
	public void badInputIsRefused() throws Exception {
		assertTrue(run().contains("Usage:"));

		File[] reads = pair(tmp.getRoot(), "s", ".fastq", "r1:AAAAAAAAAA");
		File out = tmp.newFolder("out");
		// A five-base barcode against the default length of ten must be refused before any output
		// file is created.
		String output = run(reads[0].getPath(), reads[1].getPath(), csv("A1,AAAAA").getPath(), out.getPath());
		assertTrue(output, output.contains("the length of the barcodes differs from the provided value"));
		assertEquals(0, out.list().length);

		File folder = tmp.newFolder("odd");
		// Deleting the Read2 file leaves an odd number of read files in the folder.
		pair(folder, "s", ".fastq", "r1:AAAAAAAAAA")[1].delete();
		output = run(folder.getPath(), csv("A1,AAAAAAAAAA").getPath(), out.getPath());
		assertTrue(output, output.contains("the total number of valid files identified is not even"));
		assertFalse(new File(out, "RESULTS_DIRECTORY_1").exists());
	}
}
