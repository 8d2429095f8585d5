package com.ibm.oslc.qm.adapter.hpqc.manager;

/**
 * Paging, filter and order of an HP ALM collection query. The start index is
 * 1-based; a page size of -1 asks for the largest page HP ALM serves.
 */
public class QueryParameters {

	/**
	 * Until the setters run, a query asks for the first entity and the largest page.
	 */
	private int startIndex = 1;
	private int pageSize = -1;
	private String filter;
	private String orderBy;

	public int getStartIndex() {
		return startIndex;
	}

	public void setStartIndex(int startIndex) {
		this.startIndex = startIndex;
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public String getFilter() {
		return filter;
	}

	public void setFilter(String filter) {
		this.filter = filter;
	}

	public String getOrderBy() {
		return orderBy;
	}

	public void setOrderBy(String orderBy) {
		this.orderBy = orderBy;
	}

	@Override
	public String toString() {
		// The filter appears under the key query; an unset filter or order prints as null.
		return "start-index=" + startIndex + ", page-size=" + pageSize + ", query=" + filter + ", order-by=" + orderBy; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}
}
