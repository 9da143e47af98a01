/*
 * Tracks beacon region ids across scans. Ids found in the current scan are compared with the
 * previous scan to find regions newly entered or left. The sets are then rolled over so the next
 * scan starts empty.
 */
package com.syveto.anfomo.model;

import java.util.HashSet;

public class MonitoredBeacons {
    private HashSet<String> previousScanRegions = new HashSet<String>();
    private HashSet<String> currentScanRegions = new HashSet<String>();
    
    public void addNewDiscoveredRegionId(String regionId){
        currentScanRegions.add(regionId);
    }

    public void clearNewMonitoredRegions(){
        currentScanRegions.clear();
    }

    /**
     * Builds a new set of ids present now but not in the previous scan, without changing either
     * field.
     */
    public HashSet<String> getNewRegionsToSend(){
        HashSet<String> monitoredRegionToSend = new HashSet<String>();

        for(String regionId : currentScanRegions){
            if(!previousScanRegions.contains(regionId)){
                monitoredRegionToSend.add(regionId);
            }
        }

        return monitoredRegionToSend;
    }

    /**
     * Read new and left regions before calling this, because it empties the current set.
     */
    public void markCurrentRegionsAsPrevious(){
        previousScanRegions.clear();
        previousScanRegions.addAll(currentScanRegions);
        currentScanRegions.clear();
    }

    public HashSet<String> getLeftRegions() {
        HashSet<String> leftRegions = new HashSet<>();

        for(String oldRegion : previousScanRegions){
            if(!currentScanRegions.contains(oldRegion)){
                leftRegions.add(oldRegion);
            }
        }

        return leftRegions;
    }

}
