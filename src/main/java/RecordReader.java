public final class RecordReader
{


	public String text;


	public int position = 0;


	private int lineStart = 0;


	private char delimiter = '\n';


	/**
	 * A negative size means the whole buffer is used. A null buffer leaves text null.
	 */
	public RecordReader(byte[] buffer, int size)
	{
		if(buffer != null)
		{
			if(size < 0)
				size = buffer.length;
			text = new String(buffer, 0, size);
		}
	}


	public final boolean atEnd()
	{
		return text.indexOf(delimiter, position) < 0;
	}


	/**
	 * Returns null when no newline follows, so text after the last newline is never returned.
	 */
	public final String readField()
	{
		lineStart = position;
		position = text.indexOf(delimiter, lineStart);
		if(position < 0)
		{
			// stays at the end, so atEnd holds and later reads return null too
			position = lineStart;
			return null;
		}
		return text.substring(lineStart, position++);
	}

}
