/*
 * Holds an extension manifest as a plain data object that Gson reads from and writes to JSON.
 * parseManifest builds an instance from JSON text, the setters let callers change fields, and
 * writeManifest (also behind toString) turns it back into JSON. Each of those two methods builds
 * its own Gson instance, so no serializer state is shared between calls. Getters and setters hand
 * over array references as they are, so changing a returned array changes the manifest.
 */
package com.dorratra.introscope.agent.extension;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

/**
 * Gson maps JSON keys directly to these field names. Renaming a field changes the manifest format.
 */
public class ExtensionManifest {
  private String name;
  private String displayName;
  private String version;
  /**
   * These array fields stay null when their key is absent from the JSON, so callers must check for
   * null before iterating.
   */
  private String[] facets;
  private String[] dependencies;
  private String[] enhances;
  private String specificationVersion;
  /**
   * Maps the nested "compatibility" object of the manifest.
   */
  public static class Compatibility {
    private String agentVersion;
    /**
     * Read from an "osName" JSON array inside "compatibility", and null when that key is missing.
     */
    private String[] osName;

    public String getAgentVersion() {
      return agentVersion;
    }

    public void setAgentVersion(String agentVersion) {
      this.agentVersion = agentVersion;
    }

    public String[] getOsName() {
      return osName;
    }

    public void setOsName(String[] osName) {
      this.osName = osName;
    }

  }

  /**
   * Gson uses the implicit no-arg constructor, so a manifest without "dynamic" keeps the default
   * true.
   */
  private boolean dynamic = true;
  /**
   * Top-level "agentVersion" key, separate from Compatibility.agentVersion; the two are parsed
   * independently and may differ.
   */
  private String agentVersion;
  private Compatibility compatibility;
  private String type;

  /**
   * Null input yields null. Malformed JSON throws JsonSyntaxException.
   */
  public static ExtensionManifest parseManifest(String manifestJson)
      throws JsonSyntaxException {
    GsonBuilder gsonBuilder = new GsonBuilder();
    Gson gson = gsonBuilder.disableHtmlEscaping().create();

    return gson.fromJson(manifestJson, ExtensionManifest.class);
  }

  public String writeManifest() {
    GsonBuilder gsonBuilder = new GsonBuilder();
    Gson gson = gsonBuilder.disableHtmlEscaping().create();
    // Gson skips null fields by default, so only keys that hold a value appear, plus "dynamic",
    // which as a primitive is always written.
    return gson.toJson(this, ExtensionManifest.class);
  }

  @Override
  public String toString() {
    // Returns the JSON text, built anew by Gson on each call.
    return writeManifest();
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getDisplayName() {
    return displayName;
  }

  public void setDisplayName(String displayName) {
    this.displayName = displayName;
  }

  public String getVersion() {
    return version;
  }

  public void setVersion(String version) {
    this.version = version;
  }

  public String[] getFacets() {
    return facets;
  }

  public void setFacets(String[] facets) {
    this.facets = facets;
  }

  public String[] getDependencies() {
    return dependencies;
  }

  public void setDependencies(String[] dependencies) {
    this.dependencies = dependencies;
  }
  
  public String[] getEnhances() {
    return enhances;
  }

  public void setEnhances(String[] enhances) {
    this.enhances = enhances;
  }
  
  public String getSpecificationVersion() {
    return specificationVersion;
  }

  public void setSpecificationVersion(String specificationVersion)
  {
    this.specificationVersion = specificationVersion;
  }

  public boolean isDynamic() {
    return dynamic;
  }

  public void setDynamic(boolean dynamic) {
    this.dynamic = dynamic;
  }

  public String getAgentVersion() {
    return agentVersion;
  }

  public void setAgentVersion(String agentVersion) {
    this.agentVersion = agentVersion;
  }

  public Compatibility getCompatibility() {
    return compatibility;
  }

  public void setCompatibility(Compatibility compatibility) {
    this.compatibility = compatibility;
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

}
