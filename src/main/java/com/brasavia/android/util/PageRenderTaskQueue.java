package com.brasavia.android.util;

/**
 * The queue of the page renderings (the activity's midQueue and lowQueue): rendering needs
 * nothing beyond a TaskQueue.
 */
public class PageRenderTaskQueue extends TaskQueue {
}
