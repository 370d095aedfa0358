// Stand-in for Hub's REST body of an external OAuth 2.0 auth module
package jetbrains.jetpass.rest.client.json;

import jetbrains.jetpass.api.authority.ExternalOAuth2Module;

public class Externaloauth2authmoduleJSON implements ExternalOAuth2Module {
    private String id;
    private String name;
    private String serverUrl;
    private Boolean disabled;
    private String clientId;
    private String clientSecret;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getServerUrl() { return serverUrl; }
    public void setServerUrl(String serverUrl) { this.serverUrl = serverUrl; }
    public Boolean getDisabled() { return disabled; }
    public void setDisabled(Boolean disabled) { this.disabled = disabled; }
    public String getClientId() { return clientId; }
    public void setClientId(String clientId) { this.clientId = clientId; }
    public String getClientSecret() { return clientSecret; }
    public void setClientSecret(String clientSecret) { this.clientSecret = clientSecret; }
}
