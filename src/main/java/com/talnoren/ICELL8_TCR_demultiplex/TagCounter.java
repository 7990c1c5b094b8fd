/*
 * Holds a tag with a count that starts at zero and rises by one per incrementCounter; instances
 * sort by count in ascending order.
 */
package com.talnoren.ICELL8_TCR_demultiplex;

public class TagCounter<T> implements Comparable<TagCounter<T>>{
	
	private T tag;
	private Integer count;
	
	public TagCounter(T tag) {
		this.tag=tag;
		this.count=0;
	}
	
	@Override
	public int compareTo(TagCounter<T> other) {
		return this.count.compareTo(other.getCount());
	}

	public Integer getCount() {
		return count;
	}
	
	public void incrementCounter() {
		count = count+1;
	}
	
}
