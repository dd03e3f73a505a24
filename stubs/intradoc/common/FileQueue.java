/* Stand-in of the content server (the host that loads this component; not rebuilt). */
package intradoc.common;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/**
 * Named message queues kept in files under a directory: queue Q is the file "Q.queue", one
 * message a line, "id" TAB "body" (with \, TAB, CR and LF escaped by \), oldest first.
 * Every operation is atomic in this process; reserve/release lock the directory
 * (FileUtils.reserveDirectory) for a run of operations.
 */
public class FileQueue
{
	private static final Object s_lock = new Object();

	private final String m_dir;

	public FileQueue(String dir) throws ServiceException
	{
		m_dir = FileUtils.directorySlashes(dir);
		FileUtils.checkOrCreateDirectory(m_dir, 3);
	}

	/** Appends the message (id, body) to the end of the queue. */
	public void appendMessage(String queue, String id, String body) throws ServiceException
	{
		synchronized (s_lock)
		{
			List<String[]> messages = read(queue);
			messages.add(new String[] { (id == null) ? "" : id, (body == null) ? "" : body });
			write(queue, messages);
		}
	}

	/** Removes the first message with the id (nothing when there is none). */
	public void deleteMessage(String queue, String id) throws ServiceException
	{
		synchronized (s_lock)
		{
			List<String[]> messages = read(queue);
			for (int i = 0; i < messages.size(); i++)
			{
				if (messages.get(i)[0].equals(id))
				{
					messages.remove(i);
					write(queue, messages);
					return;
				}
			}
		}
	}

	public int getCount(String queue) throws ServiceException
	{
		synchronized (s_lock)
		{
			return read(queue).size();
		}
	}

	/** The body of the oldest message (left in the queue), its id in the header; null when the queue is empty. */
	public String getFirstAvailableMessage(String queue, boolean isLocked, FileMessageHeader header) throws ServiceException
	{
		return getMessageByIndex(0, queue, header, isLocked);
	}

	/** The body of the message at the index (0 = oldest; left in the queue), its id in the header; null when there is none. */
	public String getMessageByIndex(int index, String queue, FileMessageHeader header, boolean isLocked) throws ServiceException
	{
		synchronized (s_lock)
		{
			List<String[]> messages = read(queue);
			if (index < 0 || index >= messages.size())
			{
				return null;
			}
			String[] message = messages.get(index);
			if (header != null)
			{
				header.m_id = message[0];
			}
			return message[1];
		}
	}

	public void release() throws ServiceException
	{
		FileUtils.releaseDirectory(m_dir);
	}

	public void reserve() throws ServiceException
	{
		FileUtils.reserveDirectory(m_dir);
	}

	private File queueFile(String queue) throws ServiceException
	{
		if (queue == null || queue.length() == 0 || queue.indexOf('/') >= 0 || queue.indexOf('\\') >= 0)
		{
			throw new ServiceException("Bad queue name '" + queue + "'.");
		}
		return new File(m_dir + queue + ".queue");
	}

	private List<String[]> read(String queue) throws ServiceException
	{
		File file = queueFile(queue);
		List<String[]> messages = new ArrayList<String[]>();
		if (!file.isFile())
		{
			return messages;
		}
		try
		{
			for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8))
			{
				if (line.length() == 0)
				{
					continue;
				}
				int tab = line.indexOf('\t');
				String id = (tab < 0) ? line : line.substring(0, tab);
				String body = (tab < 0) ? "" : line.substring(tab + 1);
				messages.add(new String[] { unescape(id), unescape(body) });
			}
		}
		catch (IOException e)
		{
			throw new ServiceException("Unable to read the queue " + file.getPath() + ".", e);
		}
		return messages;
	}

	private void write(String queue, List<String[]> messages) throws ServiceException
	{
		File file = queueFile(queue);
		StringBuilder buf = new StringBuilder();
		for (String[] message : messages)
		{
			buf.append(escape(message[0])).append('\t').append(escape(message[1])).append('\n');
		}
		File temp = new File(file.getPath() + ".tmp");
		try
		{
			Files.write(temp.toPath(), buf.toString().getBytes(StandardCharsets.UTF_8));
			Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		catch (IOException e)
		{
			temp.delete();
			throw new ServiceException("Unable to write the queue " + file.getPath() + ".", e);
		}
	}

	private static String escape(String value)
	{
		StringBuilder buf = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			switch (c)
			{
			case '\\':
				buf.append("\\\\");
				break;
			case '\t':
				buf.append("\\t");
				break;
			case '\n':
				buf.append("\\n");
				break;
			case '\r':
				buf.append("\\r");
				break;
			default:
				buf.append(c);
				break;
			}
		}
		return buf.toString();
	}

	private static String unescape(String value)
	{
		StringBuilder buf = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			if (c == '\\' && i + 1 < value.length())
			{
				char next = value.charAt(++i);
				buf.append((next == 't') ? '\t' : (next == 'n') ? '\n' : (next == 'r') ? '\r' : next);
			}
			else
			{
				buf.append(c);
			}
		}
		return buf.toString();
	}
}
