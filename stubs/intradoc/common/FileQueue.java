/* Stand-in of the content server (the host that loads this component; not rebuilt). */
package intradoc.common;

import intradoc.data.DataBinder;
import intradoc.data.DataResultSet;
import intradoc.data.ResultSet;
import intradoc.resource.ResourceUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

/**
 * Named message queues kept in files under a directory: queue Q is the file "Q.queue", in the
 * server's serialized binder format, a result set "Messages" (id, body), oldest first.
 * Every operation is atomic in this process; reserve/release lock the directory
 * (FileUtils.reserveDirectory) for a run of operations.
 */
public class FileQueue
{
	private static final Object s_lock = new Object();

	private static final String MESSAGES = "Messages";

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

	private String queueFileName(String queue) throws ServiceException
	{
		if (queue == null || queue.length() == 0 || queue.indexOf('/') >= 0 || queue.indexOf('\\') >= 0)
		{
			throw new ServiceException("Bad queue name '" + queue + "'.");
		}
		return queue + ".queue";
	}

	private List<String[]> read(String queue) throws ServiceException
	{
		DataBinder binder = new DataBinder();
		List<String[]> messages = new ArrayList<String[]>();
		if (ResourceUtils.serializeDataBinder(m_dir, queueFileName(queue), binder, false, false))
		{
			ResultSet rset = binder.getResultSet(MESSAGES);
			for (boolean isRow = rset != null && rset.first(); isRow; isRow = rset.next())
			{
				messages.add(new String[] { rset.getStringValue(0), rset.getStringValue(1) });
			}
		}
		return messages;
	}

	private void write(String queue, List<String[]> messages) throws ServiceException
	{
		DataResultSet rset = new DataResultSet(new String[] { "id", "body" });
		for (String[] message : messages)
		{
			rset.addRow(new Vector<String>(Arrays.asList(message)));
		}
		DataBinder binder = new DataBinder();
		binder.addResultSet(MESSAGES, rset);
		ResourceUtils.serializeDataBinder(m_dir, queueFileName(queue), binder, true, false);
	}
}
