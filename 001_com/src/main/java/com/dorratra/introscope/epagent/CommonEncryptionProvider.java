package com.dorratra.introscope.epagent;

import com.dorratra.util.properties.PropertiesUtils;

/**
 * Encrypts passwords for property files in the form that the properties' "ENC(" prefix stands
 * for, so {@link com.dorratra.util.properties.IndexedProperties} decrypts them when they are read.
 */
class CommonEncryptionProvider
{
    /**
     * @return the encrypted password, without the "ENC(" prefix
     */
    String encrypt(String password)
    {
        return PropertiesUtils.encryptPassword(password);
    }
}
