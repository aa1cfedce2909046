package com.talrovik.ag.storage.couch.service.generation.parsers.xml;

import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipInputStream;

/**
 * A filtered version of the {@link ZipApplicationContainer} which only passes along those entries matching with the
 * pre-filled patterns.
 * 
 */
public class FilteredZipApplicationContainer extends ZipApplicationContainer
{
	/** holds the relative paths to match including trailing slashes, if a folder */
	private List<String> _matchingPaths;




	/**
	 * Creates a new filtered container
	 * 
	 * @param configurationSetZipInputStream the underlying ZIP stream
	 * @param matchingPaths the list of relative paths matching the entries
	 */
	public FilteredZipApplicationContainer(ZipInputStream configurationSetZipInputStream, List<String> matchingPaths)
	{
		super(configurationSetZipInputStream);
		_matchingPaths = matchingPaths;
	}




	@Override
	public Iterator<FileContainer> iterator()
	{
		return new FilteredFileContainerIterator();
	}

	/**
	 * A filtering iterator for ZipFileContainer instances.
	 * 
	 */
	protected class FilteredFileContainerIterator extends FileContainerIterator
	{
		/**
		 * Creates a new instance
		 */
		protected FilteredFileContainerIterator()
		{
			super();
		}




		private FileContainer nextMatching()
		{
			boolean match = false;
			FileContainer next = null;
			while (!match && super.hasNext())
			{
				next = super.next();
				match = _matchingPaths.contains(next.getRelativePath()); // check current
			}
			return match ? next : null;
		}




		/** the next matching entry already read ahead, if any */
		private FileContainer _nextMatching;




		@Override
		public boolean hasNext()
		{
			if (_nextMatching == null)
			{
				_nextMatching = nextMatching();
			}
			return _nextMatching != null;
		}




		@Override
		public FileContainer next()
		{
			FileContainer result = hasNext() ? _nextMatching : null;
			_nextMatching = null;
			return result;
		}
	}
}
