/*
 * Documents the JSON reply to a send request, made of a required messageId string and a required
 * message object.
 */
package com.ibm.mfp.push.server.rest.swagger;

import static com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.NONE;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "PushMessageResponse")
@JsonAutoDetect(getterVisibility = NONE, isGetterVisibility = NONE)
public abstract class SwaggerSendMessageResponse {

	@ApiModelProperty(name = "messageId", value = "The identifier of the message", required = true, example="1")
	@JsonProperty("messageId")
	public abstract String getMessageId();
	
    /**
     * Reuses SwaggerSendMessage as its type, so any change to the request model also changes this
     * documented response.
     */
    @ApiModelProperty(name = "message", required=true)
    @JsonProperty("message")
    public abstract SwaggerSendMessage getMessage();

}
