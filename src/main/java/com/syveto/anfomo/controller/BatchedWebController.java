/*
 * Keeps a zero-based batch index for paged web requests. Subclasses call getBatchHeaders to send
 * the current index together with a fixed batch size of 100. A header reader installed in the
 * constructor advances the index after each response that reports more batches remain. The header
 * map is created once and reused, so the same instance is returned on every call.
 */
package com.syveto.anfomo.controller;

import android.content.Context;

import java.util.HashMap;

import org.apache.http.Header;

public abstract class BatchedWebController extends WebControllerBase {

	private static final String HEADER_KEY_BATCH_INDEX = "fomo-batchindex";
	private static final String HEADER_KEY_BATCH_SIZE = "fomo-batchsize";
	private static final String HEADER_KEY_BATCH_COUNT = "fomo-batchcount";
	private static final String HEADER_KEY_COUNT = "fomo-count";
	private static final int BATCH_SIZE = 100;
	private static final int UNKNOWN_COUNT = -1;

	private HashMap<String, String> _headers = new HashMap<String,String>();
	private int _currentIndex;

	private WebControllerBase.HeaderReader _headerReader =
			new WebControllerBase.HeaderReader() {

		@Override
		public void handleHeaders(Header[] headers) {
			// Each value starts at -1 and stays there if its header is absent or not an integer,
			// which later keeps the index from moving.
			int batchCount = UNKNOWN_COUNT;
			int count = UNKNOWN_COUNT;
			int batchIndex = UNKNOWN_COUNT;
			for (Header header : headers) {
				String name = header.getName();
				if (name.equals(HEADER_KEY_BATCH_COUNT)) {
					try {
						batchCount = Integer.valueOf(header.getValue());
					} catch (NumberFormatException e) {
						// Ignore cannot parse
					}
				} else if (name.equals(HEADER_KEY_BATCH_INDEX)) {
					try {
						batchIndex = Integer.valueOf(header.getValue());
					} catch (NumberFormatException e) {
						// Ignore cannot parse
					}
				} else if (name.equals(HEADER_KEY_COUNT)) {
					try {
						count = Integer.valueOf(header.getValue());
					} catch (NumberFormatException e) {
						// Ignore cannot parse
					}
				}
			}
			incrementIndex(batchCount, batchIndex, count);
		}
	};

	public BatchedWebController(Context context, String authToken) {
		super(context, authToken);
		_headers.put(HEADER_KEY_BATCH_SIZE, String.valueOf(BATCH_SIZE));
		_currentIndex = 0;
		setHeaderReader(_headerReader);
	}

	/**
	 * Advances by one only when all three headers were parsed and the reported zero-based
	 * batchIndex is not the last batch; count only has to be present. With batchCount 3, index 1
	 * gives 2 < 3 and moves on, while index 2 gives 3 and holds.
	 */
	private void incrementIndex(int batchCount, int batchIndex, int count) {
		if (batchCount != UNKNOWN_COUNT &&
				batchIndex != UNKNOWN_COUNT &&
				count != UNKNOWN_COUNT) {
			// Move on while more batches remain
			int numberOfBatches = batchIndex + 1;
			if (numberOfBatches < batchCount) {
				_currentIndex++;
			}
		}
	}

	protected HashMap<String, String> getBatchHeaders() {
		_headers.put(HEADER_KEY_BATCH_INDEX, String.valueOf(_currentIndex));
		return _headers;
	}
}
