/*
 * Groups XMLNode objects by signatureLevel in a sorted map, kept next to release and setting
 * strings. insertNode fills the map, and hasValidData reports whether anything was added.
 */
package com.belvovio.ddna.controller.verifiers.nodes;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.TreeMap;

public class QDigitSign {

	public String release;
	public String releaseDate;
	public String useProxy;
	public String downloadCRL;

	/**
	 * Plain ascending integer order, so levels iterate lowest first, e.g. 0, 1, 2.
	 */
	private Comparator<Integer> comparator = new Comparator<Integer>() {
		@Override
		public int compare(Integer lhs, Integer rhs) {
			return (lhs.intValue() < rhs.intValue() ? -1 : (lhs.intValue() > rhs.intValue() ? 1 : 0));
		}
	};

	public TreeMap<Integer, List<XMLNode>> map = new TreeMap<>(comparator);

	public boolean hasValidData() {
		return map.size() > 0;
	}
	
	public TreeMap<Integer, List<XMLNode>> getOrderedMap() {
		return map;
	}

	/**
	 * Nodes that share a level are appended to one list and keep their insertion order.
	 */
	public void insertNode(XMLNode xmlNode) {

		if (!map.containsKey(xmlNode.signatureLevel)) {
			map.put(xmlNode.signatureLevel, new ArrayList<XMLNode>());
		}

		map.get(xmlNode.signatureLevel).add(xmlNode);
	}
}
