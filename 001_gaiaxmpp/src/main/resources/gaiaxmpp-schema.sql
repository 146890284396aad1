CREATE TABLE IF NOT EXISTS xmpp_chat_groups (
  id INT AUTO_INCREMENT PRIMARY KEY,
  group_account VARCHAR(100) NOT NULL UNIQUE,
  creator VARCHAR(255)
);
CREATE TABLE IF NOT EXISTS xmpp_group_member (
  id INT AUTO_INCREMENT PRIMARY KEY,
  group_id INT NOT NULL,
  group_member VARCHAR(255) NOT NULL
);
CREATE TABLE IF NOT EXISTS xmpp_file_transfer (
  id INT AUTO_INCREMENT PRIMARY KEY,
  file_name VARCHAR(1000),
  file_size BIGINT,
  file_hash VARCHAR(32),
  store_name VARCHAR(64),
  server_path VARCHAR(2000),
  sender VARCHAR(255),
  receive VARCHAR(255),
  valid_days INT,
  remark VARCHAR(2000)
);
-- filled by the XMPP server's message archive
CREATE TABLE IF NOT EXISTS xmpp_chat_history (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  from_jid VARCHAR(255) NOT NULL,
  to_jid VARCHAR(255) NOT NULL,
  body VARCHAR(65535),
  sent_time TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);
