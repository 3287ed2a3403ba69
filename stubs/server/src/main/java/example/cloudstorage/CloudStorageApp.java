/*
 * Stand-in for an application that keeps its files in cloud storage (the host of the AWS S3 and Azure storage
 * backend tracers): it calls an S3 endpoint through the AWS SDK for Java 1.x and an Azure blob endpoint through the
 * Azure Storage SDK for Java 8.x, one call per line of standard input, until the input ends:
 * "s3put <bucket> <key> <text>", "s3get <bucket> <key>", "azcreate <container>". Arguments: the S3 endpoint's URL,
 * the Azure blob endpoint's URL (path-style, ending with the account name) and the storage account's name.
 */
package example.cloudstorage;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.microsoft.azure.storage.CloudStorageAccount;
import com.microsoft.azure.storage.blob.CloudBlobClient;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class CloudStorageApp {

	public static void main(String[] args) throws Exception {
		AmazonS3 s3 = AmazonS3ClientBuilder.standard()
				.withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(args[0], "us-east-1"))
				.withPathStyleAccessEnabled(true).disableChunkedEncoding()
				.withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials("example", "example-secret")))
				.build();
		String key = Base64.getEncoder().encodeToString("example-key".getBytes(StandardCharsets.UTF_8));
		CloudBlobClient blobs = CloudStorageAccount.parse("DefaultEndpointsProtocol=http;AccountName=" + args[2]
				+ ";AccountKey=" + key + ";BlobEndpoint=" + args[1]).createCloudBlobClient();
		System.out.println("ready");
		BufferedReader calls = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = calls.readLine()) != null;) {
			String[] call = line.trim().split("\\s+", 4);
			switch (call[0]) {
			case "s3put":
				System.out.println(line + ": " + s3.putObject(call[1], call[2], call[3]).getETag());
				break;
			case "s3get":
				System.out.println(line + ": " + s3.getObjectAsString(call[1], call[2]));
				break;
			case "azcreate":
				System.out.println(line + ": " + blobs.getContainerReference(call[1]).createIfNotExists());
				break;
			default:
				System.out.println("unknown call " + call[0]);
			}
		}
		System.exit(0);
	}
}
