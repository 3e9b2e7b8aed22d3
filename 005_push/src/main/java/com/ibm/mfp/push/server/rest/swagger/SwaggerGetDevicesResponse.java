/*
 * Documents a paged devices response made of a devices array of DeviceMixin entries and a pageInfo
 * block; getter detection is off, so only the @JsonProperty methods are exposed.
 */
package com.ibm.mfp.push.server.rest.swagger;

import static com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.NONE;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ibm.mfp.push.server.rest.response.DeviceMixin;
import com.ibm.mfp.push.server.rest.response.PageInformation;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel(value = "PushDevicesResponseWithPageInfo")
@JsonAutoDetect(getterVisibility = NONE, isGetterVisibility = NONE)
public abstract class SwaggerGetDevicesResponse {

    /**
     * The output key is devices because of the annotation, whatever the method is called.
     */
    @ApiModelProperty(name = "devices")
    @JsonProperty("devices")
    public abstract List<DeviceMixin> getTags();

    @ApiModelProperty(name = "pageInfo")
    @JsonProperty("pageInfo")
    public abstract PageInformation getPageInformation();

}
