/*
 * Orders pre-process commands by ascending priority, which is the execute order of each command's
 * report item, so lower execute orders come first.
 */
package com.ec.frmw.report.screens.model.ejb;

import java.util.Comparator;

public class PreProcessCommandSortByPriority implements Comparator<PreProcessCommand> {
  public int compare(PreProcessCommand o1, PreProcessCommand o2) { 
	  Long p1 = o1.getPriority();
	  Long p2 = o2.getPriority();
	  return p1.compareTo(p2);
  }
}
