/* Stand-in of the content server (the host that loads this component; not rebuilt). */
package intradoc.indexer;

import intradoc.common.ExecutionContextAdaptor;

/** The indexer's context (cached objects); the stand-in has no indexer. */
public class IndexerWorkObject extends ExecutionContextAdaptor
{
}
