/*
 * Plain data holder for a part: a listing title, category IDs, picture and price limits, package
 * size and weight, a shipping setup kept as JSON text, and flags for flat domestic and
 * international shipping. Each field has a getter and setter. Numeric and boolean fields are
 * stored as primitives but read back boxed, and most of their setters come in a primitive and a
 * boxed overload. The full constructor fills every field, and the empty one leaves numbers at
 * zero, flags false and strings and the ID null.
 */
package com.brirarix;

import org.json.JSONObject;

class Part {
  /**
   * The only boxed field, so the ID can be null, for example on an object made with the empty
   * constructor.
   */
  private Long _id;
  private String title;
  private String group;
  private String image;
  private String groups;
  private String listingTitle;
  private String keywords;
  private String equation;
  private String conditions;
  private String variations;
  private String stock_location;
  /**
   * Primitive fields default to 0 or false, so the boxed getters for them never return null.
   */
  private long category;
  private long storeCategory;
  private int minpics;
  private int minprice;
  private int maxprice;
  private boolean builtin;
  private boolean hidden;
  private int weight_major;
  private int weight_minor;
  private int length;
  private int width;
  private int depth;
  /**
   * Held as text; getShipping returns it unparsed.
   */
  private String shipping;
  private boolean domesticFlat;
  private boolean intlFlat;


  /**
   * Arguments map to fields by position in declaration order. Swapping two ints of the same type,
   * such as length and width, would still compile and silently store the wrong values.
   */
  public Part(Long _id, String title, String group, String image, String groups, String listingTitle, String keywords,
      String equation, String conditions, String variations, String stock_location, long category, long storeCategory,
      int minpics, int minprice, int maxprice, boolean builtin, boolean hidden, int weight_major, int weight_minor, int length,
      int width, int depth, String shipping, boolean domesticFlat, boolean intlFlat) {
    this._id = _id;
    this.title = title;
    this.group = group;
    this.image = image;
    this.groups = groups;
    this.listingTitle = listingTitle;
    this.keywords = keywords;
    this.equation = equation;
    this.conditions = conditions;
    this.variations = variations;
    this.stock_location = stock_location;
    this.category = category;
    this.storeCategory = storeCategory;
    this.minpics = minpics;
    this.minprice = minprice;
    this.maxprice = maxprice;
    this.builtin = builtin;
    this.hidden = hidden;
    this.weight_major = weight_major;
    this.weight_minor = weight_minor;
    this.length = length;
    this.width = width;
    this.depth = depth;
    this.shipping = shipping;
    this.domesticFlat = domesticFlat;
    this.intlFlat = intlFlat;
  }

  public Part() {
  }

  String getTitle() {
    return title;
  }

  void setTitle(String title) {
    this.title = title;
  }

  String getGroup() {
    return group;
  }

  void setGroup(String group) {
    this.group = group;
  }

  String getImage() {
    return image;
  }

  void setImage(String image) {
    this.image = image;
  }

  String getGroups() {
    return groups;
  }

  void setGroups(String groups) {
    this.groups = groups;
  }

  String getListingTitle() {
    return listingTitle;
  }

  void setListingTitle(String listingTitle) {
    this.listingTitle = listingTitle;
  }

  String getKeywords() {
    return keywords;
  }

  void setKeywords(String keywords) {
    this.keywords = keywords;
  }

  String getEquation() {
    return equation;
  }

  void setEquation(String equation) {
    this.equation = equation;
  }

  String getConditions() {
    return conditions;
  }

  void setConditions(String conditions) {
    this.conditions = conditions;
  }

  String getVariations() {
    return variations;
  }

  void setVariations(String variations) {
    this.variations = variations;
  }

  String getStock_location() {
    return stock_location;
  }

  void setStock_location(String stock_location) {
    this.stock_location = stock_location;
  }

  /**
   * Returns the stored long autoboxed, so a fresh object reports 0, not null.
   */
  Long getCategory() {
    return category;
  }

  /**
   * A literal such as 5L picks this primitive overload, while a Long variable picks the boxed one
   * below.
   */
  public void setCategory(long category) {
    this.category = category;
  }
  /**
   * The boxed setter unboxes its argument, so passing null throws NullPointerException; callers
   * with a possibly null Long must check it first. The same holds for every boxed setter below.
   */
  void setCategory(Long category) {
    this.category = category;
  }

  Long getStoreCategory() {
    return storeCategory;
  }

  public void setStoreCategory(long storeCategory) {
    this.storeCategory = storeCategory;
  }
  void setStoreCategory(Long storeCategory) {
    this.storeCategory = storeCategory;
  }

  /**
   * A fresh object reports 0 here, and the same applies to every numeric getter below.
   */
  Integer getMinpics() {
    return minpics;
  }

  public void setMinpics(int minpics) {
    this.minpics = minpics;
  }
  void setMinpics(Integer minpics) {
    this.minpics = minpics;
  }

  Integer getMinprice() {
    return minprice;
  }

  public void setMinprice(int minprice) {
    this.minprice = minprice;
  }
  void setMinprice(Integer minprice) {
    this.minprice = minprice;
  }

  Integer getMaxprice() {
    return maxprice;
  }

  public void setMaxprice(int maxprice) {
    this.maxprice = maxprice;
  }
  void setMaxprice(Integer maxprice) {
    this.maxprice = maxprice;
  }

  /**
   * Returns false, never null, for an object built with the empty constructor.
   */
  Boolean getBuiltin() {
    return builtin;
  }

  public void setBuiltin(boolean builtin) {
    this.builtin = builtin;
  }
  void setBuiltin(Boolean builtin) {
    this.builtin = builtin;
  }

  Boolean getHidden() {
    return hidden;
  }

  public void setHidden(boolean hidden) {
    this.hidden = hidden;
  }
  void setHidden(Boolean hidden) {
    this.hidden = hidden;
  }

  Integer getWeight_major() {
    return weight_major;
  }

  public void setWeight_major(int weight_major) {
    this.weight_major = weight_major;
  }
  void setWeight_major(Integer weight_major) {
    this.weight_major = weight_major;
  }

  Integer getWeight_minor() {
    return weight_minor;
  }

  public void setWeight_minor(int weight_minor) {
    this.weight_minor = weight_minor;
  }
  void setWeight_minor(Integer weight_minor) {
    this.weight_minor = weight_minor;
  }

  Integer getLength() {
    return length;
  }

  public void setLength(int length) {
    this.length = length;
  }
  void setLength(Integer length) {
    this.length = length;
  }

  Integer getWidth() {
    return width;
  }

  public void setWidth(int width) {
    this.width = width;
  }
  void setWidth(Integer width) {
    this.width = width;
  }

  Integer getDepth() {
    return depth;
  }

  public void setDepth(int depth) {
    this.depth = depth;
  }
  void setDepth(Integer depth) {
    this.depth = depth;
  }

  /**
   * Unlike the other getters for primitive fields, this one can return null.
   */
  public Long get_id() {
    return this._id;
  }

  public void set_id(Long _id) {
    this._id = _id;
  }

  /**
   * These two flags have only primitive accessors, with no boxed setter overload.
   */
  public boolean getDomesticFlat() {
    return this.domesticFlat;
  }

  public void setDomesticFlat(boolean domesticFlat) {
    this.domesticFlat = domesticFlat;
  }

  public boolean getIntlFlat() {
    return this.intlFlat;
  }

  public void setIntlFlat(boolean intlFlat) {
    this.intlFlat = intlFlat;
  }

  /**
   * Stores the JSON text at the time of the call, so later changes to the passed object are not
   * reflected here.
   */
  public void setShipping(JSONObject shipping){
    this.shipping = shipping.toString();
  }

  public String getShipping(){
    return shipping;
  }
  /**
   * Stores the text as given, without checking that it is valid JSON.
   */
  public void setShipping(String shipping){
    this.shipping = shipping;
  }
};
