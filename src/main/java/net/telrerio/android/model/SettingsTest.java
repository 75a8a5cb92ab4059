package net.telrerio.android.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * An entry of the settings list the server sends.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SettingsTest implements Serializable {
}
