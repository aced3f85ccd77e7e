/*
 * Holds a coverage-statistics command payload, with snake_case JSON keys mapped onto fields
 * through Gson's SerializedName, and sorts the command by its resource type string. ResourceType
 * supplies the lowercase strings that resourceType is compared against. isComponent and
 * isAbConfigMonica split the four types into two groups, and a string matching none of the four
 * falls into neither group.
 */
package xmg.mobilebase.command_center.internal.command;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import xmg.mobilebase.putils.ObjectUtils;

/**
 * Payload of a coverage-statistics command: which resource (config, AB, Monica or a component)
 * must reach which version before endTimestamp; reports carry transactionId.
 */
public class CoverageStatCommand {

    /**
     * Each constant holds its lowercase wire string, so resourceType must be compared with
     * getValue(), not name(): the names are capitalized and would not match.
     */
    public enum ResourceType {
        Monica("monica"),
        AB("ab"),
        Config("config"),
        Component("component");

        private final String value;

        ResourceType(String value) {
            this.value = value;
        }

        @NonNull
        public String getValue() {
            return value;
        }
    }

    @SerializedName("resource_type")
    public String resourceType;
    @SerializedName("resource_id")
    public String resourceId;
    @SerializedName("target_version")
    public String targetVersion;
    @SerializedName("end_timestamp")
    public long endTimestamp;
    @SerializedName("transaction_id")
    public long transactionId;

    public boolean isComponent() {
        return ObjectUtils.areEqual(resourceType, ResourceType.Component.getValue());
    }

    /**
     * True for three of the four types; a component type, or any string outside the enum, gives
     * false here.
     */
    public boolean isAbConfigMonica() {
        return ObjectUtils.areEqual(resourceType, ResourceType.AB.getValue())
                || ObjectUtils.areEqual(resourceType, ResourceType.Config.getValue())
                || ObjectUtils.areEqual(resourceType, ResourceType.Monica.getValue());
    }

    @Override
    @NonNull
    public String toString() {
        return "CoverageStatCommand{resourceType=" + resourceType + ", resourceId=" + resourceId
                + ", targetVersion=" + targetVersion + ", endTimestamp=" + endTimestamp
                + ", transactionId=" + transactionId + "}";
    }
}
