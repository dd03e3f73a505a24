/* Stand-in of the content server (the host that loads this component; not rebuilt). */
package intradoc.server;

/** An archiver service (import/export of collections). */
public class ArchiveService extends Service
{
}
