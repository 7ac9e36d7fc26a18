/*
 * Sends a stored request to the server on a background task and turns the reply into update jobs
 * on JobsQueue. The postType picks a multipart or simple post, and the reply's reqID, status,
 * reason and blob fields become jobs whose methodName JobProcessor later invokes on
 * DataInventoryXML. Whatever happens, the last job queued resets the node's isEngaged attribute to
 * "N", so the node is released even after a failed post.
 */
package com.brisaria.sukam.app;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImmediatePostHelper  {
	Logger log = LoggerFactory.getLogger(ImmediatePostHelper.class);
    public void postAsync(final JSONObject json,final String postType, final String postNodeID) {
        ServerUtilities.runAsync(new ExecuteWithAsync() {
            @Override
            public void goAsync(Object... objects) {
                // Starts empty, so an unknown postType or a failed post skips the update jobs
                // below.
                JSONObject postResponse = new JSONObject();
                try {
                    if (postType.equalsIgnoreCase("MultiUpload")) {
                    	postResponse = ServerUtilities.immediateMultiPartPost(json);
                    }else if(postType.equalsIgnoreCase("SimpleUpload")) {
                        postResponse = ServerUtilities.immediateSimplePost(json);
                    }
                } catch (Exception e) {
                	log.error("Exception while immediate post " + postNodeID);
                } finally {
                    try {
                        // Every field is read before any job is queued, so a reply missing any of
                        // the five keys throws here and none of these updates is queued.
                        if (postResponse != null && postResponse.length() > 0) {
                            String reqID = postResponse.get("reqID").toString();
                            String status = postResponse.get("status").toString();
                            String reason = postResponse.get("reason").toString();
                            String blobUpload = postResponse.get("blobUpload").toString();
                            String blobUploadUrls = postResponse.get("blobUrls").toString();
                            // Only multipart posts record blob upload state and URLs, and these
                            // jobs are queued ahead of the status and reason jobs.
                            if (postType.equalsIgnoreCase("MultiUpload")) {
                                JSONObject blobUploadObj = new JSONObject();
                                blobUploadObj.put("methodName", "updateblopUploadByID");
                                blobUploadObj.put("reqID", reqID);
                                blobUploadObj.put("blopUpload", blobUpload);
                                JobsQueue.addJob(blobUploadObj);
                                JSONObject blobUrlObj = new JSONObject();
                                blobUrlObj.put("methodName", "updateblopUploadUrlsByID");
                                blobUrlObj.put("reqID", reqID);
                                blobUrlObj.put("blopUploadUrls", blobUploadUrls);
                                JobsQueue.addJob(blobUrlObj);
                            }
                            JSONObject endPostStatus = new JSONObject();
                            endPostStatus.put("methodName", "updateStatusByID");
                            endPostStatus.put("reqID", reqID);
                            endPostStatus.put("status", status);
                            JobsQueue.addJob(endPostStatus);
                            JSONObject endPostReason = new JSONObject();
                            endPostReason.put("methodName", "updateReasonByID");
                            endPostReason.put("reqID", reqID);
                            endPostReason.put("reason", reason);
                            JobsQueue.addJob(endPostReason);
                        }
                    }catch (JSONException e) {
                    	log.error("Exception while updating status of immediate post node id: " + postNodeID);
                    }finally {
                        // The nested finally runs after both success and failure; if the first put
                        // fails the object stays empty, and addJob discards it.
                        JSONObject removeEngagedStatus = new JSONObject();
                        try {
                            removeEngagedStatus.put("methodName", "changeAttributeValue");
                            // Keyed by postNodeID rather than the reply's reqID, so the release
                            // still works when there is no reply.
                            removeEngagedStatus.put("reqID", postNodeID);
                            removeEngagedStatus.put("attributeName","isEngaged");
                            removeEngagedStatus.put("attributeValue","N");
                        } catch (JSONException e) {
                        	log.error("Exception while releasing node from being engaged for id "+postNodeID);
                        }
                        JobsQueue.addJob(removeEngagedStatus);
                    }
                }
            }
        });
    }
}
