/*
 * Stand-in, not htsjdk's own class: htsjdk's BasicFastqWriter (htsjdk.samtools.fastq) does the
 * writing; this subclass only adds the two members that the demultiplexer calls and htsjdk lacks,
 * the number of records written and the path of the output file.
 */
package htsjdk;

import htsjdk.samtools.fastq.FastqRecord;

import java.io.File;

public class BasicFastqWriter extends htsjdk.samtools.fastq.BasicFastqWriter {

	private final String path;
	private long numberWritten = 0;

	public BasicFastqWriter(File file) {
		super(file);
		this.path = file.getPath();
	}

	@Override
	public void write(FastqRecord record) {
		super.write(record);
		numberWritten++;
	}

	public long getNumberWritten() {
		return numberWritten;
	}

	public String getPath() {
		return path;
	}
}
