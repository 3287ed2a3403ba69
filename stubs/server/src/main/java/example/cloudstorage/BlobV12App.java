/*
 * Stand-in for an application that keeps its files in Azure blob storage through the Azure Storage SDK for Java v12
 * (the host of the v12 storage backend tracer): as such applications do, it builds a container client for each
 * container it works with, from the account's blob endpoint and shared key, and creates the container where it is
 * missing, once a second until it is stopped. System properties: example.blob.endpoint, the blob endpoint's URL
 * (http://<account>.<host>:<port>), example.blob.account, the storage account's name, and example.blob.containers,
 * the containers' names, comma-separated. It prints "listening on <port>" (the endpoint's port) when it starts.
 */
package example.cloudstorage;

import com.azure.storage.blob.BlobContainerClient;
import com.azure.storage.blob.BlobContainerClientBuilder;
import com.azure.storage.common.StorageSharedKeyCredential;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class BlobV12App {

	public static void main(String[] args) throws Exception {
		String endpoint = System.getProperty("example.blob.endpoint");
		StorageSharedKeyCredential key = new StorageSharedKeyCredential(System.getProperty("example.blob.account"),
				Base64.getEncoder().encodeToString("example-key".getBytes(StandardCharsets.UTF_8)));
		System.out.println("listening on " + new URI(endpoint).getPort());
		for (;;) {
			for (String name : System.getProperty("example.blob.containers").split(",")) {
				BlobContainerClient container = new BlobContainerClientBuilder().endpoint(endpoint).credential(key)
						.containerName(name).buildClient();
				System.out.println("azcreate " + name + ": " + container.createIfNotExists());
			}
			Thread.sleep(1000);
		}
	}
}
