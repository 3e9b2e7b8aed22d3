/*
 * Documents a paged subscriptions response made of a subscriptions array and a pageInfo block;
 * with getter detection turned off, the two @JsonProperty methods are the only properties.
 */
package com.ibm.mfp.push.server.rest.swagger;

import static com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.NONE;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ibm.mfp.push.server.rest.response.DeviceSubscriptionMixin;
import com.ibm.mfp.push.server.rest.response.PageInformation;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel(value = "PushSubscriptionsResponseWithPageInfo")
@JsonAutoDetect(getterVisibility = NONE, isGetterVisibility = NONE)
public abstract class SwaggerGetSubscriptionsResponse {

    /**
     * Each element is typed as DeviceSubscriptionMixin, so that type's schema shapes every entry
     * in the array.
     */
    @ApiModelProperty(name = "subscriptions")
    @JsonProperty("subscriptions")
    public abstract List<DeviceSubscriptionMixin> getSubscriptions();

    @ApiModelProperty(name = "pageInfo")
    @JsonProperty("pageInfo")
    public abstract PageInformation getPageInformation();

}
