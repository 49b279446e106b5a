/*
 * Uploads a multipart file to the configured MinIO bucket under its original file name, and builds
 * a new client from the endpoint and keys on every call.
 */
package com.syviren.ctr.dto;

import java.io.IOException;
import java.io.InputStream;

import io.minio.MinioClient;
import io.minio.PutObjectArgs;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.web.multipart.MultipartFile;

/**
 * Puts files into the MinIO bucket named in the settings.
 */
@Component
public class MinIOUtils {

	@Value("${minio.endpoint}")
	private String endpoint;
	@Value("${minio.access-key}")
	private String accessKey;
	@Value("${minio.secret-key}")
	private String secretKey;
	@Value("${minio.bucket}")
	private String bucket;

	/**
	 * Returns the object name, which is the file's original name.
	 */
	public String upload(MultipartFile file) throws IOException {
		MinioClient client = MinioClient.builder().endpoint(endpoint).credentials(accessKey, secretKey).build();
		try (InputStream in = file.getInputStream()) {
			// Passing the known size with part size -1 lets the client choose the part size
			// itself.
			client.putObject(PutObjectArgs.builder().bucket(bucket).object(file.getOriginalFilename())
					.stream(in, file.getSize(), -1).contentType(file.getContentType()).build());
		} catch (IOException e) {
			// An IOException passes through unchanged, and any other MinIO error is wrapped in
			// one, so callers handle a single checked type.
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		}
		return file.getOriginalFilename();
	}
}
