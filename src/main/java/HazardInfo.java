/**
 * Holds one course feature tied to a hole: featureType, depth and side index the static name
 * tables, where index 0 gives an empty name, and latitude and longitude locate the feature. Each
 * getter looks its index up directly, so the index must lie within the table's range.
 */
public final class HazardInfo {

  static String[] featureNames = {"", "Green", "Green Bunker", "Fairway Bunker", "Water", "Trees", "100 Marker", "150 Marker", "200 Marker", "Dogleg", "Road"};
  static String[] featureShortNames = {"", "Green", "G.Bunker", "F.Bunker", "Water", "Trees", "100 Marker", "150 Marker", "200 Marker", "Dogleg", "Road"};
  private static String[] depthNames = {"", "Front", "Middle", "Back"};
  private static String[] sideNames = {"", "Left", "Center", "Right"};

  public int featureType = 0;
  public int depth = 0;
  public int side = 0;

  public int hole = 0;

  public double latitude;
  public double longitude;

  public boolean highlighted = false;

  public final String getFeatureName(boolean shortName){
    return shortName ? featureShortNames[featureType] : featureNames[featureType];
  }

  public final String getDepthName(){
    return depthNames[depth];
  }

  public final String getSideName(){
    return sideNames[side];
  }

}
